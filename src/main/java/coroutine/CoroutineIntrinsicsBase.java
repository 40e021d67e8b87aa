/*
 * Package-private base that returns the COROUTINE_SUSPENDED enum constant as the suspension
 * marker.
 */
package coroutine;

abstract class CoroutineIntrinsicsBase extends CoroutineBase {
    public static Object getSuspendedValue() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
