/*
 * Reads one big-endian binary transaction from a stream. The constructor checks the header
 * signatures, skips the route block and leaves the stream at the first event. Callers then
 * alternate moveToNextEvent and moveToNextParameter, reading the public fields each call fills in.
 * moveToNextEvent skips any parameters of the current event that were left unread. eventPosition
 * and transactionPosition count the bytes consumed in the event and in the transaction, and these
 * counts decide where each level ends.
 */
package tv.evtaro.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryTransactionParser {

    static final String TAG = "Binary Transaction Parser";

    /**
     * Set by moveToNextEvent (family, name, version) and by moveToNextParameter (parameter name
     * and value), and kept until the next such call.
     */
    public int eventFamily;
    public int eventName;
    public int eventVersion;
    public int parameterName;
    public Object parameterValue;
    /**
     * Bytes consumed in the current event, including its 28-byte header. Both this and eventLength
     * start at 0, so the first moveToNextEvent skips nothing.
     */
    private int eventPosition;
    private int eventLength;
    /**
     * Total transaction size from the header, compared with transactionPosition to find the end of
     * the events.
     */
    private int transactionLength;
    private int transactionPosition;
    DataInputStream inputStream;

    public BinaryTransactionParser(InputStream inputstream) throws IOException {
        inputStream = new DataInputStream(inputstream);
        int transactionSignature = inputStream.readInt();
        if (transactionSignature != 1923698690) {
            throw new RuntimeException("Invalid transaction");
        }
        transactionLength = inputStream.readInt();
        inputStream.readInt();
        transactionSignature = inputStream.readInt();
        if (transactionSignature != 545775618) {
            throw new RuntimeException("Invalid transaction");
        }
        // The route length counts its own signature and length fields, so only routeLength - 8
        // bytes remain after reading them.
        int routeLength = inputStream.readInt();
        inputStream.skipBytes(routeLength - 8);
        // Bytes consumed so far are five header ints (20) plus the skipped route body; for
        // example, routeLength 24 gives 20 + 16 = 36 = 24 + 12.
        transactionPosition = routeLength + 12;
    }

    public boolean moveToNextEvent() throws IOException {
        int eventSignature;
        if(eventPosition < eventLength) {
            // Skips the unread remainder of the previous event so that the stream sits at the next
            // event signature.
            inputStream.skipBytes(eventLength - eventPosition);
            transactionPosition += eventLength - eventPosition;
        }
        // Reports no more events once the consumed count reaches the transaction length.
        if(transactionPosition >= transactionLength)
            return false;
        eventSignature = inputStream.readInt();
        if (eventSignature != -471240702) {
            throw new RuntimeException("Invalid event signature");
        }

        eventLength = inputStream.readInt();
        eventName = inputStream.readInt();
        eventFamily = inputStream.readInt();
        eventVersion = inputStream.readInt();
        inputStream.readInt();
        inputStream.readInt();

        // The event header is seven 4-byte ints, 28 bytes, counted as already consumed within the
        // event.
        eventPosition = 7 * 4;
        transactionPosition += eventPosition;

        return true;
    }

    public boolean moveToNextParameter () throws IOException {

        if(eventPosition < eventLength) {

            int parameterSignature = inputStream.readInt();
            if (parameterSignature != -629538814) {
                throw new RuntimeException("Invalid data signature in transaction");
            }

            // parameterLength covers the 16-byte header (signature, length, name, type) plus the
            // value.
            int parameterLength = inputStream.readInt();
            parameterName = inputStream.readInt();
            int parameterType = inputStream.readInt();
            // Bool and uint are boxed as Integer, ulong as Long, and float as a Double read from 8
            // bytes. String and binary take whatever the length leaves; for example,
            // parameterLength 21 leaves 5 bytes.
            switch (parameterType) {
                case 3://bool
                    parameterValue = inputStream.readInt();
                    break;
                case 1://uint
                    parameterValue = inputStream.readInt();
                    break;
                case 2://ulong
                    parameterValue = inputStream.readLong();
                    break;
                case 4://float
                    parameterValue = inputStream.readDouble();
                    break;
                case 5: {//string
                    int valueLength = parameterLength - 4 * 4;
                    byte[] value = new byte[valueLength];
                    inputStream.readFully(value);
                    parameterValue = new String(value, 0, valueLength, "utf8");
                    break;
                }
                case 6: {//binary
                    int valueLength = parameterLength - 4 * 4;
                    byte[] value = new byte[valueLength];
                    inputStream.readFully(value);
                    parameterValue = value;
                    break;
                }
                default:
                    throw new RuntimeException("unknown parameter type "+ parameterType);
            }
            // Both counters advance by the declared length, and the eventPosition < eventLength
            // test and the skip in moveToNextEvent rely on it.
            eventPosition += parameterLength;
            transactionPosition += parameterLength;
            return true;
        }
        return false;
    }
}
