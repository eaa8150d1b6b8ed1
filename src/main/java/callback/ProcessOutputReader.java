package callback;

import app.text.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The app's merged lambda class. Kind 5, the only kind the files use, is the body of the thread
 * that startHysteria starts: it hands each output line of the Hysteria process to the listener and
 * runs the handler once the output ends.
 */
public final class ProcessOutputReader implements Function0<Unit> {
    private final ProcessListener listener;
    private final int kind;
    private final Runnable handler;

    public ProcessOutputReader(ProcessListener listener, int kind, Runnable handler) {
        this.listener = listener;
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public Unit invoke() {
        switch (kind) {
            case 5:
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(AppUtils.hysteriaProcess.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        listener.onOutput(line);
                    }
                } catch (IOException e) {
                    // A destroyed process closes its stream; the output has ended either way.
                }
                handler.run();
                break;
        }
        return Unit.INSTANCE;
    }
}
