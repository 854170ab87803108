package console;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DebugComposables {
    public static final DebugComposables INSTANCE = new DebugComposables();

    /**
     * The lambda is created once and shared, so every caller gets the same instance; the key must
     * match the FunctionKeyMeta key on renderContent.
     */
    private static Function2<Composer, Integer, Unit> composableContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-74293613,
            false, (Function2<Composer, Integer, Unit>) (composer, changed) -> renderContent(composer, changed));

    public final Function2<Composer, Integer, Unit> getComposableContent() {
        return composableContent;
    }

    // Empty content: only skips the group when nothing has changed.
    @Composable
    @FunctionKeyMeta(key = -74293613, startOffset = 2070, endOffset = 2072)
    private static final Unit renderContent(Composer composer, int changed) {
        // Low two bits of changed carry the change state; 2 means no input changed, so the group
        // may be skipped.
        if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
