/*
 * Checks that the transfer control codec rebuilds frames that arrive split across reads. Two
 * messages are encoded into one buffer, which is then fed to the decoder as a 20-byte read and
 * then the rest. No message may come out of the first read, and both must come out whole and in
 * order after the second.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferControlCodecTest {

    @Test
    public void frameSplitAcrossReadsDecodesWhole() throws Exception {
        TransferControlCodecFactory codec = new TransferControlCodecFactory();
        ProtocolCodecSession session = new ProtocolCodecSession();
        // A TCP-like session: fragmented reads are kept until a frame is whole.
        session.setTransportMetadata(new DefaultTransportMetadata("test", "tcp", false, true,
                InetSocketAddress.class, SocketSessionConfig.class, Object.class));
        // Auto-expand lets both encoded frames be appended without sizing the buffer in advance.
        IoBuffer bytes = IoBuffer.allocate(64).setAutoExpand(true);
        for (CommunicationData data : new CommunicationData[]{
                new CommunicationData("FileList", "[\"http://h/a.jpg\"]"), new CommunicationData("Cancel", "")}) {
            codec.getEncoder(session).encode(session, data, session.getEncoderOutput());
            // Each encode leaves one buffer in the session's encoder output queue, which is
            // drained into the shared buffer.
            bytes.put((IoBuffer) session.getEncoderOutputQueue().poll());
        }
        // Flip switches the buffer from writing to reading, so the slices start at the first
        // frame.
        bytes.flip();

        // The first read ends inside the first frame's body; the second holds its rest and the
        // whole second frame.
        codec.getDecoder(session).decode(session, bytes.getSlice(20), session.getDecoderOutput());
        // An incomplete frame must be held back instead of decoded early.
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        codec.getDecoder(session).decode(session, bytes.getSlice(bytes.remaining()), session.getDecoderOutput());

        CommunicationData first = (CommunicationData) session.getDecoderOutputQueue().poll();
        CommunicationData second = (CommunicationData) session.getDecoderOutputQueue().poll();
        assertEquals("FileList", first.type);
        assertEquals("[\"http://h/a.jpg\"]", first.content);
        assertEquals("Cancel", second.type);
        assertEquals("", second.content);
    }
}
