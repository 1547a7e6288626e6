package com.evdaro.ms.smf.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A swap validation result, as validateSwap parses the framework's answer, passed on through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class SwapValidationResultImplTest {

    @Test
    public void changedSocsAndErrorSurviveAParcel() throws Exception {
        SwapValidationResult result = SwapValidationResultImpl.Companion.fromJsonObject(new JSONObject("{\"success\":true,"
                + "\"validationError\":{\"errorType\":1,\"errorCode\":2},\"changedSocs\":[{\"code\":\"SOC1\",\"desc\":\"Plan\",\"active\":0}]}"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(result, 0);
        parcel.setDataPosition(0);
        SwapValidationResult copy = parcel.readParcelable(SwapValidationResult.class.getClassLoader());

        assertTrue(copy.getValidationStatus());
        assertEquals(2, copy.getValidationError().getErrorCode());
        assertEquals(1, copy.getChangedSocs().size());
        assertEquals("SOC1", copy.getChangedSocs().get(0).getCode());
    }
}
