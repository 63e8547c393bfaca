/*
 * Downloads a binary update for the property database with a GET request and applies it. The
 * constructor fixes the endpoint, and buildParams adds query parameters. parseResponse buffers the
 * body while reporting download progress and checks it against the X-Md5 header; transform decodes
 * those bytes as a command stream through applyCommands and saves the database. A single shared
 * ProgressInfo carries progress to the optional UpdateListener, with download mapped to the first
 * half and processing to the second.
 */
package com.aldevex.http;

import android.content.Context;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AppMessageException;
import com.aldevex.search.PropertyDatabase;
import com.aldevex.util.BitReader;
import com.aldevex.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A web service that downloads update data and applies it to a PropertyDatabase.
 */
public class PropertyDbUpdateWebService extends BaseWebService<Void, byte[], PropertyDbUpdateWebService.ProgressInfo, PropertyDbUpdateWebService.UpdateStatus> {

    /**
     * Lowercase hex digits, indexed by nibble value, used by toHex.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static enum UpdateStatus {
        SUCCESS, ERROR, CHECKSUM_MISMATCH
    }

    private enum Stage {
        DOWNLOADING, PROCESSING
    }

    /**
     * Mutable progress snapshot. The service keeps one instance and republishes it, so message and
     * fraction always hold the latest values.
     */
    protected static class ProgressInfo {
        public String message;
        public double fraction;

        public void update(String message, double fraction) {
            this.message = message;
            this.fraction = fraction;
        }
    }

    private PropertyDatabase propertyIndex;
    private UpdateListener listener;

    /**
     * Shared by reportStage, checkResponseCode, parseResponse and transform. Its fraction is the
     * last published value and is used to throttle updates.
     */
    private ProgressInfo progress;

    private String processMessage;
    private String downloadMessage;

    public PropertyDbUpdateWebService(Context context, PropertyDatabase index) {
        super();
        setMethod(HttpMethod.GET);

        propertyIndex = index;
        downloadMessage = context.getString(R.string.db_download_progress_message);
        processMessage = context.getString(R.string.db_process_progress_message);
        progress = new ProgressInfo();

        final AppConfig config = AppConfig.getInstance();
        String endpoint = config.getString("mraGeocodeUpdateUrlBase");
        // When this flag is on, the serial is appended to the endpoint (for example the base URL
        // followed by 42). When it is off, buildParams sends the serial as the current parameter
        // instead.
        if (config.getBoolean("mraGeocodesUpdateAppendSerial")) {
            endpoint += propertyIndex.getSerialNumber();
        }

        setEndpoint(endpoint);
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void prepare(Void... nil) throws Exception {
        // Ensures the database is open before its serial number and bit widths are read or its
        // records are changed.
        if (!propertyIndex.isOpen()) {
            propertyIndex.open();
        }
    }

    @Override
    protected String buildParams(Void nil) {
        StringBuilder sb = new StringBuilder();
        final AppConfig config = AppConfig.getInstance();

        // The market qualifier and the database version are optional, while protocol 2 is always
        // appended last.
        if (config.getBoolean("mraUseMarketIdQualifier")) {
            appendParam(sb, "market", String.valueOf(config.getInt("mraMarketNumber")));
        }
        if (!config.getBoolean("mraGeocodesUpdateAppendSerial")) {
            appendParam(sb, "current", String.valueOf(propertyIndex.getSerialNumber()));
        }

        int dbVersion = config.getInt("mraDatabaseVersion");
        if (dbVersion > 0) {
            appendParam(sb, "dbv", Integer.toString(dbVersion));
        }

        appendParam(sb, "protocol", "2");

        return sb.toString();
    }

    @Override
    protected void applyDefaultHeaders(HttpURLConnection conn) {
        // After the base headers, an empty Accept-Encoding asks for the body without compression,
        // so the bytes read are the ones the length and checksum headers describe.
        super.applyDefaultHeaders(conn);
        // Ask for an unencoded response
        conn.addRequestProperty("Accept-Encoding", "");
    }

    @Override
    protected boolean checkResponseCode(HttpURLConnection conn) throws Exception {
        boolean retryRequired = false;
        int code = conn.getResponseCode();

        // Special case to interpret "not modified" as success
        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Logger.debug(TAG, "Server response: No update needed");

            // A 304 carries no new data, so progress jumps straight to 1.0 and no retry is
            // requested.
            progress.update("", 1.0);
            publishProgress(progress);
        } else {
            // Every other status is handed to the base class, whose return value decides whether
            // to retry.
            retryRequired = super.checkResponseCode(conn);
        }

        return retryRequired;
    }

    @Override
    protected byte[] parseResponse(HttpURLConnection conn, InputStream stream) throws IOException {
        ByteArrayOutputStream buf;
        // getContentLength returns -1 when the length is unknown, so the buffer is presized only
        // for a positive length.
        int totalBytes = conn.getContentLength();
        if (totalBytes > 0) {
            buf = new ByteArrayOutputStream(totalBytes);
        } else {
            buf = new ByteArrayOutputStream();
        }

        int bytesDone = 0;
        byte[] bytes = new byte[4096];
        progress.message = downloadMessage;

        // Download data, updating progress after each block read.
        while (!isCancelRequested()) {
            // Progress is reported before the block is added, so it lags by one block. With 8192
            // total bytes and 4096-byte reads, the calls carry 0.0 then 0.5, which reportStage
            // maps to 0.0 and 0.25.
            final int bytesRead = stream.read(bytes);
            if (bytesRead <= 0) {
                break;
            }

            if (totalBytes >= 0) {
                reportStage(Stage.DOWNLOADING, (double) bytesDone / totalBytes);
            }

            buf.write(bytes, 0, bytesRead);
            bytesDone += bytesRead;
        }

        // A cancelled read or an empty body yields null. Only a non-empty, complete download is
        // checksummed, and a mismatch fails the request with IOException.
        if (!isCancelRequested() && buf.size() > 0) {
            bytes = buf.toByteArray();

            if (!verifyChecksum(conn, bytes)) {
                throw new IOException("Property data checksum mismatch");
            }
        } else {
            bytes = null;
        }

        // The cache-clearing header is honoured even when no data is returned, such as after a
        // cancelled read.
        if (shouldClearDetailCache(conn)) {
            propertyIndex.clearDetailCache();
        }

        return bytes;
    }

    /**
     * Returns true when the X-Md5 header is absent or MD5 is unavailable. Otherwise it compares
     * the header case-insensitively with the lowercase hex digest of the body.
     */
    protected boolean verifyChecksum(HttpURLConnection conn, byte[] bytes) {
        boolean ok = true;

        final String expectedHash = conn.getHeaderField("X-Md5");
        if (expectedHash != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(bytes);
                final String actualHash = toHex(digest.digest());

                if (!expectedHash.equalsIgnoreCase(actualHash)) {
                    Logger.warn(TAG, "Mismatched checksum received from server: " + expectedHash + "!=" + actualHash);
                    ok = false;
                }
            } catch (NoSuchAlgorithmException ex) {
                Logger.reportError(TAG, "Could not compute MD5 hash of downloaded property data", ex);
            }
        }

        return ok;
    }

    protected boolean shouldClearDetailCache(HttpURLConnection conn) {
        return (conn.getHeaderField("X-Clear-Detail-Cache") != null);
    }

    /**
     * Emits two lowercase hex characters per byte, high nibble first. Masking with 0xff stops
     * negative bytes from sign-extending, so byte -85 becomes 171 and yields "ab".
     */
    protected static String toHex(byte[] bytes) {
        final char[] hex = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; ++i) {
            final int value = bytes[i] & 0xff;
            hex[i * 2 + 0] = HEX_DIGITS[value >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[value & 0x0f];
        }

        return new String(hex);
    }

    /**
     * Applies the downloaded commands and then saves the database, rechecking cancellation before
     * each stage so a cancel after processing skips the save. A checksum mismatch from
     * applyCommands surfaces as AppMessageException, and a failed save as a plain Exception.
     */
    @Override
    protected UpdateStatus transform(byte[] propertyData) throws Exception {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(propertyData);
        BitReader reader = new BitReader(inputStream, propertyData.length);
        boolean ok = true;

        // Process update data
        if (!isCancelRequested()) {
            ok = applyCommands(reader);
            if (!ok) {
                throw new AppMessageException("Error processing property data");
            }
        }

        // Save updated index
        if (!isCancelRequested()) {
            ok = propertyIndex.save();
            if (!ok) {
                throw new Exception("Error saving property data");
            }
        }

        if (!isCancelRequested()) {
            progress.update("", 1.0);
            publishProgress(progress);
        }

        return UpdateStatus.SUCCESS;
    }

    /**
     * The stream starts with a 32-bit serial number, followed by commands that are each an 8-bit
     * code plus their own fields. Returns false when any checksum command disagreed with the
     * database. The new serial is stored only once the loop ends, and the reader is closed in
     * every case.
     */
    protected boolean applyCommands(BitReader reader) throws IOException {
        boolean checksumMatched = true;
        reportStage(Stage.PROCESSING, 0.0);

        final int serialNumber = reader.readBits(32);

        try {
            while (!isCancelRequested() && reader.hasRemaining()) {
                // Read the command code
                final int type = reader.readBits(8);

                // A code outside 1 to 5 matches no case and consumes only its 8-bit code.
                switch (type) {
                    // Each add command has a market id followed by a list of <property id, x, y, ranges> tuples.
                    case 1: {
                        Logger.debug(TAG, "ADD_COMMAND");

                        // Record fields use the database's own bit widths for id and ranges, so
                        // the stream must be encoded with matching widths. Each packed numeric id
                        // combines the market with the x and y values.
                        int marketId = reader.readBits(16);
                        int count = reader.readBits(16);

                        for (int i = 0; i < count; ++i) {
                            // Progress is refreshed once every 200 records, which keeps publish
                            // calls limited inside large commands.
                            if (i % 200 == 0) {
                                reportStage(Stage.PROCESSING, reader.getFraction());
                            }

                            int propertyId = reader.readBits(propertyIndex.getIdBits());
                            int x = reader.readBits(16);
                            int y = reader.readBits(16);
                            int ranges = reader.readBits(propertyIndex.getRangesEncodedBits());

                            int numericId = PropertyDatabase.packId(marketId, x, y);
                            propertyIndex.addRecord(propertyId, numericId, x, y, ranges);
                        }

                        // Realigns the reader after the variable-width records so the next command
                        // code is read from the position the stream expects.
                        reader.align();
                    }
                    break;

                    // Remove commands consist of a list of <property id> values.
                    case 2: {
                        Logger.debug(TAG, "REMOVE_COMMAND");
                        int count = reader.readBits(16);
                        for (int i = 0; i < count; ++i) {
                            if (i % 200 == 0) {
                                reportStage(Stage.PROCESSING, reader.getFraction());
                            }

                            int propertyId = reader.readBits(propertyIndex.getIdBits());
                            propertyIndex.removeRecord(propertyId);
                            propertyIndex.removeAnnotation(propertyId);
                        }
                        reader.align();
                    }
                    break;

                    // Checksum command is used to verify that reconstruction was successful.
                    case 3: {
                        // Compares a 24-bit record count and a 32-bit value checksum with what the
                        // database now holds. A mismatch only sets the flag, and later commands
                        // still run.
                        final int countChecksum = reader.readBits(24);
                        final int valuesChecksum = reader.readBits(32);

                        final int[] checksums = propertyIndex.getCountAndChecksum();
                        Logger.debug(TAG, "CHECKSUM_COMMAND: " + countChecksum + " " + checksums[0]);
                        Logger.debug(TAG, "CHECKSUM_COMMAND: " + valuesChecksum + " " + checksums[1]);

                        if (countChecksum != checksums[0] || valuesChecksum != checksums[1]) {
                            checksumMatched = false;
                        }
                    }
                    break;

                    case 4: {
                        Logger.debug(TAG, "REMOVE_ALL_COMMAND");
                        // Wipes every record and the detail cache before any later commands in the
                        // stream are applied.
                        propertyIndex.reset();
                        propertyIndex.clearDetailCache();
                    }
                    break;

                    case 5: {
                        Logger.debug(TAG, "REMOVE_ALL_DETAILS_COMMAND");
                        propertyIndex.clearDetailCache();
                    }
                    break;
                }

                reportStage(Stage.PROCESSING, reader.getFraction());
            }

            propertyIndex.setSerialNumber(serialNumber);
        }
        finally {
            reader.close();
        }

        return checksumMatched;
    }

    /**
     * Maps a stage fraction onto overall progress: downloading covers 0 to 0.5 and processing
     * covers 0.5 to 1.0, so processing at 0.4 becomes 0.7. An update is published only when it
     * rises at least 0.01 above the last published value, which also drops any backward step.
     */
    private void reportStage(Stage stage, double fraction) {
        String message = "";
        double progressValue = fraction / 2;

        switch (stage) {
            case DOWNLOADING:
                message = downloadMessage;
                break;
            case PROCESSING:
                message = processMessage;
                progressValue += 0.5;
                break;
        }

        if ((progressValue - progress.fraction) >= 0.01) {
            progress.fraction = progressValue;
            progress.message = message;
            publishProgress(progress);
        }
    }

    @Override
    protected void onCancelledWithResult(UpdateStatus result) {
        // A cancelled run notifies the listener through onFinished rather than delivering a
        // status.
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    protected void onResult(UpdateStatus status) {
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    @Override
    protected void onError(Exception ex) {
        if (listener != null) {
            listener.onError(ex);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressInfo... values) {
        if (listener != null) {
            // Every publish passes the same shared ProgressInfo, so the first element carries its
            // fields as they stand when this callback runs.
            ProgressInfo info = values[0];
            listener.onProgress(info.message, info.fraction);
        }
    }
}
