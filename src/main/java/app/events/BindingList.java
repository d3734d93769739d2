/*
 * A copy-on-write list of event bindings tagged with the script type that owns them;
 * removeRemovable drops every binding whose removable flag is set.
 */
package app.events;

import com.pelvera.android.utils.Utils;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BindingList extends CopyOnWriteArrayList<EventBinding> {
	public final Utils.ScriptType owner;

	public BindingList(Utils.ScriptType owner){
		super();
		this.owner=owner;
	}

	public void removeRemovable() {
		// The loop walks a snapshot of the list, so remove can run inside it without a
		// ConcurrentModificationException.
		for(EventBinding binding : this) {
			if (binding.isRemovable())
				remove(binding);
		}
	}

	public Utils.ScriptType getOwner() {
		return owner;
	}
}
