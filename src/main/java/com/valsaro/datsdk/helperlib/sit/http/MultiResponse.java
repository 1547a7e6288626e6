package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.google.gson.internal.Primitives;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base response class for a request to the Signaling Authentication Service.
 * This response will contain one or more sub-phase responses. Use the
 * nextAs() method to retrieve a sub-phase response.
 */
public class MultiResponse extends BaseResponse {
    /**
     * Stays null until setJsonItems() or the Parcel constructor fills it. toJson() and nextAs()
     * both need it set.
     */
    public ArrayList<String> jsonItems;
    /**
     * Created lazily on the first nextAs() call and never rewound.
     */
    public Iterator<String> iterator;

    public MultiResponse() {
        jsonItems = null;
        iterator = null;
    }

    @Override
    public String toJson() {
        JSONArray array = new JSONArray();
        for (String jsonItem : jsonItems) {
            try {
                array.put(new JSONObject(jsonItem));
            } catch (JSONException e) {
                break;
            }
        }

        // Returns null if any item fails to parse as a JSON object, in the same way as
        // MultiRequest.
        if (array.length() == jsonItems.size())
            return array.toString();
        else
            return null;
    }

    /**
     * Retrieves the response as the specified class.
     * @param t Class instance to retrieve.
     * @param <T> Type of the class instance that should be retrieved.
     * @return Instance of the desired class or null if extraction was unsuccessful
     */
    public <T> T nextAs(Class<T> t) {
        // Each call consumes one item, so successive calls walk the sub-phase responses in order.
        // Once all items are used up it returns null.
        if (iterator == null)
            iterator = jsonItems.iterator();

        if (!iterator.hasNext())
            return null;

        String item = iterator.next();

        // A null entry still uses up its slot and yields null.
        if (item != null) {
            Gson gson = new Gson();
            Object responseObject = gson.fromJson(item, t);
            return Primitives.wrap(t).cast(responseObject);
        }

        return null;
    }

    public void setJsonItems(ArrayList<String> jsonItems) {
        this.jsonItems = jsonItems;
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(jsonItems);
    }

    public MultiResponse(Parcel in) {
        jsonItems = in.createStringArrayList();
    }

    public static final Creator<MultiResponse> CREATOR = new Creator<MultiResponse>() {
        @Override
        public MultiResponse createFromParcel(Parcel in) {
            return new MultiResponse(in);
        }

        @Override
        public MultiResponse[] newArray(int size) {
            return new MultiResponse[size];
        }
    };
}
