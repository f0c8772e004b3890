/*
 * Base of Request and Response: the entity a message carries, set at construction or later.
 */
package cn.zenrevik.proto;

public abstract class Message {

	private Entity entity;

	public Message(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return this.entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}
}
