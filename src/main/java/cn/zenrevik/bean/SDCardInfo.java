/*
 * Holds a storage card's state and sizes, and serializes them into a BinaryEntity that can be sent
 * as a reply.
 */
package cn.zenrevik.bean;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.impl.BinaryEntity;
import cn.zenrevik.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SDCardInfo {
	/**
	 * State codes kept in state; toEntity sends the chosen one as a single byte.
	 */
	public static final int MEDIA_MOUNTED = 0;
	public static final int MEDIA_MOUNTED_READ_ONLY = 1;
	public static final int MEDIA_SHARED = 2;
	public static final int MEDIA_BAD = 3;
	
	private int state;
	private long totalSize = 0;
	private long freeSize = 0;
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	public long getFreeSize() {
		return freeSize;
	}
	public void setFreeSize(long freeSize) {
		this.freeSize = freeSize;
	}
	
	/**
	 * Layout is one byte of state, then the total, free and used sizes, each cast to int and
	 * written with IOUtils.writeInt; e.g. total 1000 and free 400 give used 600. Returns null if
	 * any write throws IOException.
	 */
	public Entity toEntity() {
		
		BinaryEntity entity = null;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(this.state);
			IOUtils.writeInt(out, (int)this.totalSize);
			IOUtils.writeInt(out, (int)this.freeSize);
			IOUtils.writeInt(out, (int)(this.totalSize - this.freeSize));
			entity = new BinaryEntity(out);
			out.close();
		} catch (IOException e) {
		}
		
		return entity;
	}
}
