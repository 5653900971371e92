// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AVObject implements Parcelable {
    final String className;
    String objectId;
    Date createdAt;
    final Map<String, Object> fields = new LinkedHashMap<>();
    final Set<String> dirty = new HashSet<>();
    final Map<String, List<Object>> adds = new HashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
        dirty.add(key);
        adds.remove(key);
    }

    /** Appends to a list field; on save the value is appended to the stored list. */
    public void add(String key, Object value) {
        Object cur = fields.get(key);
        List<Object> l = cur instanceof List ? new ArrayList<>((List<?>) cur) : new ArrayList<>();
        l.add(value);
        fields.put(key, l);
        if (!dirty.contains(key)) adds.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public String getString(String key) {
        Object v = fields.get(key);
        return v instanceof String || v instanceof Number || v instanceof Boolean ? v.toString() : null;
    }

    public int getInt(String key) {
        Object v = fields.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public Number getNumber(String key) {
        Object v = fields.get(key);
        return v instanceof Number ? (Number) v : null;
    }

    @SuppressWarnings("rawtypes")
    public List getList(String key) {
        Object v = fields.get(key);
        return v instanceof List ? (List) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = fields.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public AVUser getAVUser(String key) {
        Object v = fields.get(key);
        return v instanceof AVUser ? (AVUser) v : null;
    }

    public AVObject getAVObject(String key) {
        Object v = fields.get(key);
        return v instanceof AVObject ? (AVObject) v : null;
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        Object v = fields.get(key);
        return v instanceof AVGeoPoint ? (AVGeoPoint) v : null;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /** Creates the object (new objectId and createdAt) or writes its changed fields. */
    public void save() throws AVException {
        synchronized (Store.LOCK) {
            // The write happens in this process's memory on the calling thread; with the SDK it is
            // a request to the LeanCloud server.
            if (objectId == null) Store.insert(this); else Store.update(this);
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException err = null;
        try {
            // The save runs here on the caller's thread, and only the callback is posted to the
            // main looper; the SDK does the save in the background.
            save();
        } catch (AVException e) {
            err = e;
        }
        final AVException e = err;
        if (callback != null) Store.post(() -> callback.done(e));
    }

    public void delete() throws AVException {
        if (objectId == null) throw new AVException(104, "Missing objectId.");
        synchronized (Store.LOCK) {
            Store.table(className).remove(objectId);
        }
    }

    public void deleteInBackground() {
        try {
            // This also deletes on the caller's thread, not in the background as the SDK does.
            delete();
        } catch (AVException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AVObject)) return false;
        AVObject a = (AVObject) o;
        if (!Objects.equals(className, a.className)) return false;
        return objectId != null ? objectId.equals(a.objectId) : a.objectId == null && fields.equals(a.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, objectId);
    }

    // Parcelable: the object travels whole (id, fields with nested objects, files, points, lists, unsaved changes).

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        write(out, this);
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel in) {
            return (AVObject) read(in);
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };

    private static void write(Parcel out, Object v) {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            out.writeInt(1);
            out.writeString(o.className);
            out.writeString(o.objectId);
            out.writeLong(o.createdAt == null ? -1 : o.createdAt.getTime());
            List<String> changed = new ArrayList<>(o.dirty);
            changed.addAll(o.adds.keySet());
            out.writeStringList(changed);
            out.writeInt(o.fields.size());
            for (Map.Entry<String, Object> e : o.fields.entrySet()) {
                out.writeString(e.getKey());
                write(out, e.getValue());
            }
        } else if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            out.writeInt(2);
            out.writeString(f.name);
            out.writeString(f.url);
            out.writeString(f.src);
        } else if (v instanceof AVGeoPoint) {
            out.writeInt(3);
            out.writeDouble(((AVGeoPoint) v).getLatitude());
            out.writeDouble(((AVGeoPoint) v).getLongitude());
        } else if (v instanceof List) {
            out.writeInt(4);
            out.writeInt(((List<?>) v).size());
            for (Object x : (List<?>) v) write(out, x);
        } else {
            out.writeInt(0);
            out.writeValue(v);
        }
    }

    private static Object read(Parcel in) {
        switch (in.readInt()) {
            case 1:
                AVObject o = Store.make(in.readString());
                o.objectId = in.readString();
                long t = in.readLong();
                if (t >= 0) o.createdAt = new Date(t);
                o.dirty.addAll(in.createStringArrayList());
                for (int n = in.readInt(); n > 0; n--) {
                    String k = in.readString();
                    o.fields.put(k, read(in));
                }
                return o;
            case 2:
                return new AVFile(in.readString(), in.readString(), in.readString());
            case 3:
                return new AVGeoPoint(in.readDouble(), in.readDouble());
            case 4:
                List<Object> l = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) l.add(read(in));
                return l;
            default:
                return in.readValue(AVObject.class.getClassLoader());
        }
    }
}
