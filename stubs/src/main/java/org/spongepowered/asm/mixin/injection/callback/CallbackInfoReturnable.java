// Stand-in for Mixin (org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable): the library is not served here; nothing is woven.
package org.spongepowered.asm.mixin.injection.callback;

/** The return value of the target method, which an injection may read or replace (replacing cancels the rest). */
public class CallbackInfoReturnable<R> {
    private final String name;
    private final boolean cancellable;
    private R returnValue;
    private boolean cancelled;

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        this.name = name;
        this.cancellable = cancellable;
        this.returnValue = returnValue;
    }

    public String getId() { return name; }
    public boolean isCancellable() { return cancellable; }
    public boolean isCancelled() { return cancelled; }

    public void cancel() {
        // Throws IllegalStateException in this stub, where Mixin throws CancellationException.
        if (!cancellable) throw new IllegalStateException("The injection into " + name + " is not cancellable");
        cancelled = true;
    }

    public R getReturnValue() { return returnValue; }

    public void setReturnValue(R value) {
        cancel();
        this.returnValue = value;
    }
}
