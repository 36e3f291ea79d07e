/*
 * An immutable holder for four values of any types, set once in the constructor and read through
 * four getters.
 */
package my.altetia.roomietools.utils;

/**
 * The type parameter names suggest a model, a task type, a status and a callback, but nothing here
 * enforces that; any four types fit.
 */
public class Quadruple<MODEL_J, TASK_TYPE_INTEGER, STATUS_INTEGER, CALLBACK_J> {

    private final MODEL_J      first;
    private final TASK_TYPE_INTEGER     second;
    private final STATUS_INTEGER      third;
    private final CALLBACK_J   fourth;

    public Quadruple(final MODEL_J modelj, final TASK_TYPE_INTEGER task_type_integer, final STATUS_INTEGER status_integer, final CALLBACK_J callbackj) {
        super();
        this.first = modelj;
        this.second = task_type_integer;
        this.third = status_integer;
        this.fourth = callbackj;
    }

    public MODEL_J getFirst() {
        return first;
    }

    public TASK_TYPE_INTEGER getSecond() {
        return second;
    }

    public STATUS_INTEGER getThird() {
        return third;
    }

    public CALLBACK_J getFourth() {
        return fourth;
    }

}
