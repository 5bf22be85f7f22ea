/*
 * Stand-in for the cloud app's record SDK reader, which no registry serves. Each JSON source holds an
 * object whose member named after the client's source key is the array of its records, in the form
 * the client added them ({"SMS": [{...}, ...]}); other members are skipped. The reader hands back the
 * records of every source in turn.
 */
package com.samsung.android.scloud.oem.lib.backup.record;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecordReader {
    private final List<JsonReader> mReaders;
    private final String mSourceKey;
    private int mIndex = 0;
    private boolean mInArray = false;

    public RecordReader(List<JsonReader> readers, String sourceKey) {
        mReaders = (readers == null) ? new ArrayList<>() : readers;
        mSourceKey = sourceKey;
    }

    public boolean hasNext() {
        try {
            while (mIndex < mReaders.size()) {
                JsonReader reader = mReaders.get(mIndex);
                if (!mInArray && !(mInArray = findRecords(reader))) {
                    mIndex++;
                    continue;
                }
                if (reader.hasNext()) {
                    return true;
                }
                reader.endArray();
                mInArray = false;
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
                mIndex++;
            }
            return false;
        } catch (IOException | IllegalStateException e) {
            throw new IllegalStateException("records unreadable", e);
        }
    }

    public JSONObject getJSONObject() throws IOException, JSONException {
        if (!hasNext()) {
            throw new IOException("no more records");
        }
        return (JSONObject) read(mReaders.get(mIndex));
    }

    /** Steps into the array named after the source key; false when the source has none. */
    private boolean findRecords(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (mSourceKey.equals(reader.nextName()) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                return true;
            }
            reader.skipValue();
        }
        reader.endObject();
        return false;
    }

    private static Object read(JsonReader reader) throws IOException, JSONException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    object.put(reader.nextName(), read(reader));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.put(read(reader));
                }
                reader.endArray();
                return array;
            case NUMBER:
                return new JSONTokener(reader.nextString()).nextValue();
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            default:
                return reader.nextString();
        }
    }
}
