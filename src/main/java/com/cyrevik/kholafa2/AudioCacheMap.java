/*
 * Keeps per-id cache entries in insertion order, holding file name, downloaded flag, position and
 * state. Each setter creates the entry on first write, while readers fall back to
 * CacheItem.empty() for an unknown id and add nothing. A state change notifies the single
 * listener, and only when the state really differs. save/load and writeToParcel/CREATOR write and
 * read the same fields in the same order, so they must be changed together.
 */
package com.cyrevik.kholafa2;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries in memory. It travels between the cache services as a parcel and is
 * stored by AudioCacheSaver and read back by AudioCacheLoader. Its files lie in the app's folder
 * on the shared storage.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /** A map with no entries, which nobody is to change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order means save and writeToParcel emit entries in the order they were first
     * touched, and load rebuilds that order.
     */
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();
    /**
     * Neither saved nor parcelled, so a map read back has no listener until setListener is called.
     */
    private CacheListener listener;

    /**
     * Get-or-create for the setters and the readers of stored data; after any write to an unknown
     * id, contains reports true for it.
     */
    private CacheItem entry(String id) {
        CacheItem item = entries.get(id);
        if (item == null) {
            item = new CacheItem();
            entries.put(id, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String id) {
        // Reading an unknown id doesn't add it, so contains stays false for that id.
        CacheItem item = entries.get(id);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyrevik.kholafa2/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String id, int position) {
        entry(id).position = position;
    }

    @Override
    public void setPosition(String id, int position, CacheItem.CacheState state) {
        // Position is written before the state, so a listener reacting to the state change already
        // sees the new position.
        setPosition(id, position);
        setState(id, state);
    }

    @Override
    public void setState(String id, CacheItem.CacheState state) {
        CacheItem item = entry(id);
        // Setting the same state again fires no callback; a new entry is compared with whatever
        // state a fresh CacheItem starts with.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(id, state);
            }
        }
    }

    @Override
    public void setFileName(String id, String fileName) {
        entry(id).fileName = fileName;
    }

    @Override
    public void setDownloaded(String id, boolean downloaded) {
        entry(id).isCached = downloaded;
    }

    @Override
    public boolean contains(String id) {
        return entries.containsKey(id);
    }

    @Override
    public boolean isDownloaded(String id) {
        return getItem(id).isCached;
    }

    @Override
    public CacheItem.CacheState getState(String id) {
        return getItem(id).state;
    }

    @Override
    public String getFilePath(String id) {
        String fileName = getFileName(id);
        // An empty file name gives an empty path rather than the cache directory itself.
        return fileName.isEmpty() ? "" : new File(getCacheDirectory(), fileName).getPath();
    }

    @Override
    public String getFileName(String id) {
        return getItem(id).fileName;
    }

    /**
     * The id's SHA-1 in hex, with the extension of the URI's last path segment.
     */
    @Override
    public String generateFileName(String id) {
        String name = id.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        // No dot, or a dot only at index 0 as in .hidden, gives no extension.
        String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(id.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zeros, so %040x pads the 160-bit digest back to 40 hex
            // digits.
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /** Writes the entries, without the listener. */
    void save(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Count first, then per entry: id, file name, cached flag, position, state name; load
        // reads in this same order.
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException, an IOException, when an encoded string
            // exceeds 65535 bytes.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.isCached);
            data.writeInt(item.position);
            // Stored by enum name, so renaming a CacheState constant makes valueOf throw
            // IllegalArgumentException on older files, which AudioCacheLoader reports as ERROR.
            data.writeUTF(item.state.name());
        }
        data.flush();
    }

    static AudioCacheMap load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads nothing; duplicate ids merge into one entry with the later
        // values winning.
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = map.entry(data.readUTF());
            item.fileName = data.readUTF();
            item.isCached = data.readBoolean();
            item.position = data.readInt();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same field order as save, with the flag as an int; CREATOR must read it back
        // identically.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.fileName);
            out.writeInt(item.isCached ? 1 : 0);
            out.writeInt(item.position);
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        /** Always a new map, never EMPTY, since the receiver attaches its listener to it. */
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.fileName = in.readString();
                item.isCached = in.readInt() != 0;
                item.position = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
