/*
 * Mutable request body in which only transId and publicKey go into the JSON, under the keys
 * trans_id and Device_PK, while the header map stays outside the JSON and is used as the HTTP
 * headers for the save call. Equality, hashing and toString cover all three fields.
 */
package dat.session.network.details;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Objects;

/**
 * Request body for saving the network details.
 */
public class NetworkDetailsRequest {
    @Expose
    @SerializedName("trans_id")
    public String transId;
    @Expose
    @SerializedName("Device_PK")
    public String publicKey;
    /**
     * Each request starts with its own map holding the JSON content type, so adding headers to one
     * request leaves the others unchanged.
     */
    public HashMap<String, String> oauthHeaders = new HashMap<String, String>(){{
        put("Content-Type", "application/json");
    }};

    public NetworkDetailsRequest() {

    }

    /**
     * Object to Json representation, limited to the exposed fields.
     * @return Json representation of the object.
     */
    public String toJson() {
        // With transId "t1" and publicKey "k", this yields {"trans_id":"t1","Device_PK":"k"}, and
        // Gson drops null fields by default.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check makes an instance of any subclass unequal to this class.
        if (o == null || NetworkDetailsRequest.class != o.getClass()) {
            return false;
        }
        final NetworkDetailsRequest that = (NetworkDetailsRequest) o;
        return Objects.equals(transId, that.transId) &&
                Objects.equals(publicKey, that.publicKey) &&
                Objects.equals(oauthHeaders, that.oauthHeaders);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transId, publicKey, oauthHeaders);
    }

    @Override
    public String toString() {
        return "NetworkDetailsRequest{"
                + "transId='" + transId + '\''
                + ", publicKey='" + publicKey + '\''
                + ", oauthHeaders=" + oauthHeaders
                + '}';
    }
}
