package coroutines;

import app.context.CoroutineContext;
import app.context.EmptyContext;

import kotlin.coroutines.Continuation;

public abstract class RestrictedContinuation extends BaseContinuation {

    public RestrictedContinuation(Continuation<Object> completion) {
        super(completion);
        // A null completion is accepted; a completion with any context other than the empty one is
        // rejected.
        if (completion != null && completion.getContext() != EmptyContext.INSTANCE)
            throw new IllegalArgumentException(
                    "Coroutines with restricted suspension must have EmptyCoroutineContext");
    }

    /**
     * Always reports the empty context, whatever the completion's context is.
     */
    @Override
    public final CoroutineContext getContext() {
        return EmptyContext.INSTANCE;
    }
}
