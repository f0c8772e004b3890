/*
 * Binary payload made of other entities, written one after another in the order they were added,
 * with nothing between them.
 */
package cn.zenrevik.proto.impl;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.EntityType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CompositeEntity extends Entity {

	private List<Entity> entities = new ArrayList<Entity>();

	public CompositeEntity() {
		super(EntityType.kBinary);
	}

	public void addEntity(Entity entity) {
		this.entities.add(entity);
	}

	@Override
	public Reader getReader() throws IOException {
		return null;
	}

	@Override
	public InputStream getStream() throws IOException {
		return null;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		for (Entity entity : this.entities) {
			entity.write(out);
		}
	}
}
