package ru.pelraro.lanrabex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lanrabex.json.JsonParser;

@RunWith(RobolectricTestRunner.class)
public class NotifyGcmMessageJsonTest {

    @Test
    public void pushJsonIsReadAndWrittenBackWithItsMetadataObjectAndEnumNames() throws Exception {
        // campaign is a nested object inside metadata that must be written back unchanged.
        String json = "{\"type\":\"notification\",\"ttl\":600,\"instance_id\":\"i-1\","
                + "\"metadata\":{\"push_id\":\"p-1\",\"campaign\":{\"id\":7}},"
                + "\"notification\":{\"channel_importance\":\"low\",\"channel_name\":\"News\"}}";

        NotifyGcmMessage message = JsonParser.fromJson(json, NotifyGcmMessage.class);

        // The type is read from its lower-case JSON name.
        assertEquals(MessageType.NOTIFICATION, message.requireType());
        assertEquals("p-1", message.getNotifyId());
        assertEquals(Long.valueOf(600), message.getTtl());
        // "low" becomes PushPriority.LOW.
        assertEquals(PushPriority.LOW, message.requireNotification().requireChannelImportance());
        // absent from the JSON: the field keeps its initial value
        assertEquals(AppStateFilter.ANY, message.requireNotification().requireRequiredApplicationState());

        // Written back, enums take their JSON names again.
        JSONObject written = new JSONObject(JsonParser.toJson(message));
        assertEquals("notification", written.getString("type"));
        assertEquals(7, written.getJSONObject("metadata").getJSONObject("campaign").getInt("id"));
        assertEquals("low", written.getJSONObject("notification").getString("channel_importance"));
        // The initial value is written too, not only the fields that were read.
        assertEquals("any", written.getJSONObject("notification").getString("required_application_state"));
        // the push id cache filled by getNotifyId is transient
        assertFalse(written.has("pushId"));
    }
}
