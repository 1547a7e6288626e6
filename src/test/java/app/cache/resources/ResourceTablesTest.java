package app.cache.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.melvinor.boost.valrovo.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceTablesTest {

    /** Every number in the hand-kept tables and holders names the packaged resource of its own name and type. */
    @Test
    public void everyTableIdResolvesToItsName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Object[][] tables = {
                {ViewIds.class, "id"}, {DrawableIds.class, "drawable"}, {ArrayIds.class, "array"},
                {FragmentIds.class, "xml"}, {MenuIds.class, "menu"}, {LayoutRes.class, "layout"},
                {SetupWizardStrings.class, "string"}, {DialogThemeResources.class, "style"},
                {ColorRes.class, "color"}, {SetupWizardDimens.class, "dimen"},
                {app.resources.ResourceIds.class, "drawable"}, {app.resources.IdResources.class, "id"},
                {app.resources.LayoutResources.class, "layout"}, {ui.resource.ids.DrawableIds.class, "drawable"},
                {ui.resource.ids.AnimatorIds.class, "animator"}, {app.res.StringRes.class, "string"}};
        for (Object[] table : tables) {
            for (Field f : ((Class<?>) table[0]).getDeclaredFields()) {
                if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
                int id = f.getInt(null);
                String where = ((Class<?>) table[0]).getName() + "." + f.getName();
                assertEquals(where, f.getName(), res.getResourceEntryName(id));
                assertEquals(where, table[1], res.getResourceTypeName(id));
            }
        }
        assertEquals(R.id.secure_wifi_button, ViewIds.secure_wifi_button);
        assertEquals(R.style.myDialog, DialogThemeResources.myDialog);
    }

    /** The setup wizard's layout inflates under the app theme and holds the views the wizard looks up by fixed id. */
    @Test
    public void setupWizardLayoutHoldsItsViews() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(themed).inflate(LayoutRes.setup_wizard, null);
        assertEquals(ViewIds.wizard_root, root.getId());
        assertNotNull((Toolbar) root.findViewById(ViewIds.toolbar));
        assertNotNull((TextView) root.findViewById(ViewIds.setup_title));
        assertEquals("Continue", ((Button) root.findViewById(ViewIds.setup_button)).getText().toString());
    }
}
