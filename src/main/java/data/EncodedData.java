package data;

import app.license.AppDescriptor;
import app.license.command.ReplicaCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A replication server's answer as a transport received it, decoded into a ReplicaCommand.
 */
public class EncodedData extends ReplicaCommand {
    public EncodedData() {
    }

    /** Decodes the received bytes; with checkCrc a damaged answer throws. */
    public void loadFromStream(ByteArrayOutputStream stream, boolean checkCrc, AppDescriptor settings) throws IOException {
        decode(stream.toByteArray(), checkCrc);
    }

    public void loadFromBytes(byte[] bytes, boolean checkCrc, AppDescriptor settings) throws IOException {
        decode(bytes, checkCrc);
    }

    /** Marks this answer as a transport failure with the given code and message. */
    public void setResult(int code, String message) {
        setResultCode(code);
        setMessage(message);
    }
}
