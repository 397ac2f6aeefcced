package persistence;

/**
 * A ChangeHandler's answer: the value to go on with and whether it may be persisted.
 */
public class ChangeResult {

    public enum PersistAction {
        CONTINUE_PERSIST,
        ABORT_PERSIST
    }

    private final Object value;
    private final PersistAction action;

    public ChangeResult(Object value, PersistAction action) {
        this.value = value;
        this.action = action;
    }

    public Object getValue() {
        return value;
    }

    public PersistAction getAction() {
        return action;
    }

}
