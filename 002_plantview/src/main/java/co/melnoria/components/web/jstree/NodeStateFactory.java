/*
 * A fluent builder for NodeState. builder() starts a fresh state, and opened and selected set
 * flags on it. build returns that same instance, so builder calls made after build still change
 * the returned state.
 */
package co.melnoria.components.web.jstree;

public final class NodeStateFactory {

	private NodeStateFactory() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private final NodeState state = new NodeState();

		public Builder opened() {
			state.setOpened(true);
			return this;
		}

		public Builder selected() {
			return selected(true);
		}

		public Builder selected(boolean selected) {
			state.setSelected(selected);
			return this;
		}

		public NodeState build() {
			return state;
		}

	}

}
