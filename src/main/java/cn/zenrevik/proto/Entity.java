/*
 * Base for request and response payloads: it tracks the payload's type, its byte size and an
 * availability flag, and leaves reading and writing to subclasses.
 */
package cn.zenrevik.proto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public abstract class Entity {

	/**
	 * Marks a size not yet known; subclasses set the real byte count with setSize.
	 */
	public static final long UNKNOWN_SIZE = -1L;

    private EntityType type;
    private long size;
    private boolean available;
    
    public Entity(EntityType type) {
        this.type = type;
        this.size = UNKNOWN_SIZE;
        this.available = true;
    }

    public EntityType getType() {
        return this.type;
    }
    
    protected void setType(EntityType type) {
    	this.type = type;
    }

    /**
     * A size of exactly zero makes the entity unavailable even when the flag is set, while
     * UNKNOWN_SIZE (-1) still counts as available.
     */
    public boolean isAvailable() {
        return getSize() != 0 && available;
    }
    
    public void setAvailable(boolean available) {
    	this.available = available;
    }
    
    public long getSize() {
    	return this.size;
    }
    
    public void setSize(long size) {
        this.size = size;
    }
    
    /**
     * Only clears the flag; nothing is closed here.
     */
    public void release() {
    	this.available = false;
    }

    public abstract InputStream  getStream() throws IOException;
    public abstract Reader getReader() throws IOException;
    public abstract void write(OutputStream outstream) throws IOException;
}
