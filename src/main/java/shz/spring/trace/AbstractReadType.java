package shz.spring.trace;

/**
 * An operation type whose in and out are the traced call's arguments and result, which the advice
 * fills.
 */
public abstract class AbstractReadType extends OperationType {
}
