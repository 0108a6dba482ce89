/*
 * Cuts the byte stream into frames made of a 4-byte head, a total length int, a type length int,
 * the type bytes and the content bytes, and emits each frame as a CommunicationData. Returning
 * false on a partial frame makes the cumulative decoder keep the bytes and call again when more
 * arrive.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import android.util.Log;

import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationProtocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * @Description TransferControlDecoder
 */
public class TransferControlDecoder extends CumulativeProtocolDecoder {

    private static final String TAG = "TransferControl";

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in,
                               ProtocolDecoderOutput out) throws Exception {
        int position = in.position();
        // Twelve bytes cover the head and both length ints, the minimum before any field can be
        // read.
        if ((in.remaining() < 3 * 4)) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            byte value = in.get();
            if (value != CommunicationProtocol.COMMUNICATION_HEAD[i]) {
                return false;
            }
        }

        int length = in.getInt();
        int typeLength = in.getInt();

        // typeLength must not exceed length, because contentLength below is their difference.
        if (length < 0 || typeLength < 0 || typeLength > length) {
            Log.d(TAG, "doDecode invalid length: " + length + " typeLength: " + typeLength);
            session.closeOnFlush();
            return false;
        }

        if (in.remaining() < length) {
            Log.d(TAG, "doDecode data length exception.");
            // Rewinding to the frame start lets the whole frame, head included, be parsed again
            // once the rest arrives.
            in.position(position);
            return false;
        }

        CommunicationData data = new CommunicationData();
        byte[] type = new byte[typeLength];
        in.get(type, 0, typeLength);
        data.type = new String(type);

        // Example: type Heartbeat (9 bytes) and content alive (5 bytes) arrive as length 14 and
        // typeLength 9, so contentLength is 5.
        int contentLength = length - typeLength;
        byte[] content = new byte[contentLength];
        in.get(content, 0, contentLength);
        data.content = new String(content);

        Log.d(TAG, "doDecode data: " + data);

        out.write(data);

        return true;
    }
}
