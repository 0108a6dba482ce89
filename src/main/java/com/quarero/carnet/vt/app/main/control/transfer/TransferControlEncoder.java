/*
 * Turns each outgoing CommunicationData into the framed bytes that TransferControlDecoder reads;
 * any other message type produces no output.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import android.util.Log;

import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationProtocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * @Description TransferControlEncoder
 */
public class TransferControlEncoder extends ProtocolEncoderAdapter {

    private static final String TAG = "TransferControl";

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        if (message instanceof CommunicationData) {
            Log.d(TAG, "encode message: " + message.toString());
            // 封装数据包
            IoBuffer ioBuffer = encodeData((CommunicationData) message);
            // 将封装的数据包写出
            out.write(ioBuffer);
        }
    }

    /**
     * 打包 CommunicationData
     */
    private IoBuffer encodeData(CommunicationData data) {
        if (data.type == null) return null;

        int headLength = CommunicationProtocol.COMMUNICATION_HEAD.length;
        int typeLength = data.type.getBytes().length;
        // A null content is framed as zero content bytes, which the decoder then yields as an
        // empty string.
        int contentLength = (data.content != null) ? data.content.getBytes().length : 0;
        int dataLength = typeLength + contentLength;
        // The 8 covers the two length ints; for type Heartbeat and content ok, with a 4-byte head,
        // this is 4 + 11 + 8 = 23 bytes.
        int all_length = headLength + dataLength + 8;
        IoBuffer buffer = IoBuffer.allocate(all_length);
        // Auto-expand lets the puts grow the buffer past all_length instead of overflowing.
        buffer.setAutoExpand(true);
        buffer.put(CommunicationProtocol.COMMUNICATION_HEAD);
        // Both ints use IoBuffer's default big-endian order, matching the decoder's getInt calls.
        buffer.putInt(dataLength);
        buffer.putInt(typeLength);
        buffer.put(data.type.getBytes());
        if (data.content != null) {
            buffer.put(data.content.getBytes());
        }
        // Flip sets the limit to the bytes written and the position to zero, so the frame is
        // written out from its start.
        buffer.flip();
        return buffer;
    }
}
