/*
 * Frames one request and response exchange over streams supplied by subclasses. readRequestHead
 * must run first, because getAction and getContentLength only read the header it fills. A subclass
 * then reads the entity, and writeResponse sends the status head followed by the entity body.
 */
package cn.zenrevik.proto;

import cn.zenrevik.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ServerCall {
    private final RequestHeader header = new RequestHeader();
    
    protected void readRequestHead(InputStream headerStream) throws IOException {
        int cmd = IOUtils.readShort(headerStream);
        // A -1 from readShort is treated as opcode 0 (EXIT) with size 0, and no size field is
        // read.
        if (cmd == -1) {
            header.setOpCode(OpCode.EXIT);
            header.setSize(0L);
        } else {
            header.setOpCode(cmd);
            long size = IOUtils.readInt(headerStream);
            header.setSize(size);
        }
    }

    protected void writeResponseHead(Response response, OutputStream headStream) throws IOException {
        // OutputStream.write sends only the low 8 bits, so the status goes out as one byte; FAIL
        // (128) still fits.
        headStream.write(response.getStatus());
        headStream.flush();
    }
    
    public abstract void writeResponseHead(Response response) throws IOException;
    
    public void writeResponse(Response response) throws IOException {
        writeResponseHead(response);
        writeResponseBody(response.getEntity(), getResponseEntityStream());
    }
    
    public void writeResponseBody(Entity entity, OutputStream responseEntityStream) throws IOException {
        // With no entity or no stream, only the head is sent.
        if (responseEntityStream != null && entity != null) {

            entity.write(responseEntityStream);
            responseEntityStream.flush();
        }
    }

    public abstract InputStream getRequestHeadStream();

    public abstract InputStream getRequestEntityStream(long size);
    
    public abstract OutputStream getResponseEntityStream();

    public abstract Entity readRequestEntity() throws IOException;
    
    public long getContentLength() {
        return header.getSize();
    }

    public Action getAction() {
        return header.getAction();
    }
    
    public void complete() {}
}
