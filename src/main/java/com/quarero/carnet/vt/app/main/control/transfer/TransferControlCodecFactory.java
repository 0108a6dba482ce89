/*
 * Supplies the codec filter with one encoder and one decoder per factory and returns the same pair
 * for every session; the cumulative decoder keeps its buffered bytes per session, so sharing it
 * does not mix streams.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * @Description TransferControlCodecFactory
 */
public class TransferControlCodecFactory implements ProtocolCodecFactory {

    private TransferControlEncoder encoder;
    private TransferControlDecoder decoder;

    public TransferControlCodecFactory() {
        encoder = new TransferControlEncoder();
        decoder = new TransferControlDecoder();
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
