package app.daltavel;

import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.widget.TextView;

import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.utilities.AcctDomain;

import app.cache.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DaltaVelDialogTest {

    /** After rotation the framework rebuilds the details dialog, which shows the same entry again. */
    @Test
    public void detailsSurviveRecreation() {
        AcctDomain domain = new AcctDomain();
        domain.setDomain("example.com");
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        new DaltaVelDialog(domain, null).show(controller.get().getFragmentManager(), "details");
        controller.get().getFragmentManager().executePendingTransactions();

        controller.recreate();
        FragmentManager fragments = controller.get().getFragmentManager();
        DaltaVelDialog dialog = (DaltaVelDialog) fragments.findFragmentByTag("details");
        TextView text = dialog.getDialog().findViewById(ViewIds.textView);
        assertTrue(text.getText().toString().startsWith("example.com"));
    }
}
