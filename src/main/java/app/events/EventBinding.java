/*
 * An immutable event binding that ties an event name to a script and a removable flag. It
 * addresses its receiver either by a target object with data or by a string id.
 */
package app.events;

public final class EventBinding {
	public final Object target;
	public final String id;
	public final Object data;
	public final String name;
	public final String script;
	public final boolean removable;

	public String getScript() {
		return script;
	}

	public String getName() {
		return name;
	}

	public Object getTarget() {
		return target;
	}

	public String getId() {
		return id;
	}

	public Object getData() {
		return data;
	}

	public boolean isRemovable() {
		return removable;
	}

	/**
	 * Binds to an object; id stays null.
	 */
	public EventBinding(Object target, Object data, String name, String script, boolean removable){
		this.id=null;
		this.name=name;
		this.script = script;
		this.target=target;
		this.data=data;
		this.removable = removable;
	}
	/**
	 * Binds by id; target and data stay null, so the object-addressing form is left empty.
	 */
	public EventBinding(String id, String name, String script, boolean removable){
		this.id=id;
		this.name=name;
		this.script = script;
		this.target=null;
		this.data=null;
		this.removable = removable;
	}
}
