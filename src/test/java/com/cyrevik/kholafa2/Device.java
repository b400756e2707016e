package com.cyrevik.kholafa2;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's decoder, which Robolectric's MediaPlayer and MediaMetadataRetriever
 * leave to the test: it reads a WAV file (a file, or one at a URL) for its length and its INFO tags,
 * and tells the shadows. Any other source is a live stream that never ends.
 */
final class Device {

    static final int LIVE = 24 * 60 * 60 * 1000;

    /** The length in milliseconds and the tags of a WAV file. */
    static final class Wav {
        int duration;
        final Map<String, String> tags = new HashMap<>();
    }

    static Wav read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[12];
        in.readFully(head);
        if (!"RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII))) {
            return null;
        }
        ByteBuffer riff = ByteBuffer.allocate(ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        in.readFully(riff.array());
        Wav wav = new Wav();
        int byteRate = 1;
        while (riff.remaining() >= 8) {
            String chunk = new String(riff.array(), riff.position(), 4, StandardCharsets.US_ASCII);
            riff.position(riff.position() + 4);
            int size = riff.getInt();
            int start = riff.position();
            if ("fmt ".equals(chunk)) {
                byteRate = riff.getInt(start + 8);
            } else if ("data".equals(chunk)) {
                wav.duration = (int) (size * 1000L / byteRate);
            } else if ("LIST".equals(chunk)) {
                for (int at = start + 4; at + 8 <= start + size; ) {
                    int length = riff.getInt(at + 4);
                    wav.tags.put(new String(riff.array(), at, 4, StandardCharsets.US_ASCII),
                            new String(riff.array(), at + 8, length, StandardCharsets.UTF_8).replace("\0", ""));
                    at += 8 + length + length % 2;
                }
            }
            riff.position(start + size + size % 2);
        }
        return wav;
    }

    /** Reads a URL, or a file from an offset on: "path@offset". */
    private static Wav read(String source) {
        try (InputStream in = source.startsWith("http") ? new URL(source).openStream()
                : new FileInputStream(source.substring(0, source.lastIndexOf('@')))) {
            if (!source.startsWith("http")) {
                in.skip(Long.parseLong(source.substring(source.lastIndexOf('@') + 1)));
            }
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** A file descriptor stands for its file's path and the offset into it. */
    private static String pathOf(FileDescriptor fd, long offset) {
        int number = ReflectionHelpers.getField(fd, "fd");
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)) + "@" + offset;
        } catch (IOException e) {
            return fd + "@" + offset;
        }
    }

    /** Sets the decoder up: every source plays for as long as it lasts, the shipped assets with their tags. */
    static void decode() throws IOException {
        DataSource.setFileDescriptorTransform(Device::pathOf);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Wav wav = read((String) ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(wav != null ? wav.duration : LIVE, 0);
        });
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (String name : assets.list(Playlist.ASSET_FOLDER)) {
            if (!name.endsWith(".wav")) {
                continue;
            }
            try (AssetFileDescriptor asset = assets.openFd(Playlist.ASSET_FOLDER + "/" + name)) {
                String key = pathOf(asset.getFileDescriptor(), asset.getStartOffset());
                tag(DataSource.toDataSource(key), read(key));
            }
        }
    }

    /** Tells the tag reader what the WAV file at a URL holds. */
    static void tagUrl(String url) {
        tag(DataSource.toDataSource(url, new HashMap<String, String>()), read(url));
    }

    private static void tag(DataSource source, Wav wav) {
        if (wav != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, wav.tags.get("INAM"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, wav.tags.get("IART"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, wav.tags.get("IPRD"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, wav.tags.get("ICRD"));
        }
    }
}
