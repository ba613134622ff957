/*
 * A true result means o1 belongs after o2.
 */
package common;

public interface OrderPredicate {

	boolean follows(Object o1, Object o2);

}
