package com.zallador.talsec.security;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Root of every security check. A check is started through {@link #run(Context)}, which reaches
 * the entry method that the check overrides under its own name. Its results are recorded on the
 * {@link EventBus} it was created with: states in the bus's event registry, codes and details
 * in the bus's report items.
 */
public abstract class AbstractHandler extends NativeCodec implements SecurityCheck {

    /** Produces the state of one run of a check. */
    public interface ResultSupplier {
        CheckState get();
    }

    public final EventBus bus;

    public AbstractHandler(EventBus bus) {
        this.bus = bus;
    }

    /** Runs the check through the entry method that it overrides. */
    @Override
    public void run(Context context) {
        start(context);
        check(context);
        init(context);
        report(context);
        onContextAttached(context);
        initialize(context);
        performCheck(context);
        scan(context);
    }

    public void start(Context context) {}

    public void check(Context context) {}

    public void init(Context context) {}

    public void report(Context context) {}

    public void onContextAttached(Context context) {}

    public void initialize(Context context) {}

    public void performCheck(Context context) {}

    public void scan(Context context) {}

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isExempt() {
        return false;
    }

    public boolean shouldSkip() {
        return false;
    }

    public boolean isBlocked() {
        return false;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isTriggered() {
        return false;
    }

    public boolean isCached() {
        return false;
    }

    /** Runs the supplier and stamps the state it gives with the time of the run. */
    public CheckState buildResult(ResultSupplier supplier) {
        CheckState state = supplier.get();
        state.setTimestamp(System.currentTimeMillis());
        return state;
    }

    public CheckState resolve(ResultSupplier supplier) {
        return buildResult(supplier);
    }

    public CheckState evaluate(ResultSupplier supplier) {
        return buildResult(supplier);
    }

    public CheckState supplyResult(ResultSupplier supplier) {
        return buildResult(supplier);
    }

    public CheckState wrap(ResultSupplier supplier) {
        return buildResult(supplier);
    }

    public CheckState runCheck(ResultSupplier supplier) {
        return buildResult(supplier);
    }

    public Future<CheckState> execute(ResultSupplier supplier) {
        return CompletableFuture.completedFuture(buildResult(supplier));
    }

    /** Records the state of a check under {@code key} in the bus's event registry. */
    public void recordState(String key, CheckState state) {
        bus.events.recordEvent(key, state.hasAnyInactive()
                ? EventRecord.EventType.DETECTED : EventRecord.EventType.CLEAN, state.getTimestamp());
    }

    public void record(String key, CheckState state) {
        recordState(key, state);
    }

    public void report(String key, CheckState state) {
        recordState(key, state);
    }

    public void putState(String key, CheckState state) {
        recordState(key, state);
    }

    public void store(String key, CheckState state) {
        recordState(key, state);
    }

    public void reportState(String key, CheckState state) {
        recordState(key, state);
    }

    public void sendStatus(String key, CheckState state) {
        recordState(key, state);
    }

    public void log(String key, CheckState state) {
        recordState(key, state);
    }

    /** Records the reaction code of a detected threat under {@code key} in the report items. */
    public void recordCode(String key, Integer code) {
        bus.items.add(new JsonPair(key, String.valueOf(code)));
    }

    public void recordCode(String key, Integer code, boolean flag) {
        recordCode(key, code);
    }

    public void recordCodeWithFlag(String key, Integer code, boolean flag) {
        recordCode(key, code);
    }

    public void record(String key, Integer code) {
        recordCode(key, code);
    }

    public void report(String key, Integer code) {
        recordCode(key, code);
    }

    public void sendMessage(String key, Integer code) {
        recordCode(key, code);
    }

    public void putValue(String key, Integer code) {
        recordCode(key, code);
    }

    public void storeSetting(String key, Integer code) {
        recordCode(key, code);
    }

    public void logCode(String key, Integer code) {
        recordCode(key, code);
    }

    public void log(String key, Integer code) {
        recordCode(key, code);
    }

    /** Records what a check found under {@code key} in the report items. */
    public void report(String key, String value) {
        bus.items.add(new JsonPair(key, value));
    }

    public void reportEvidence(String key, String value) {
        report(key, value);
    }

    public void saveEntry(String key, String value) {
        report(key, value);
    }

    public void reportDetail(String key, String value) {
        report(key, value);
    }

    public void reportText(String key, String value) {
        report(key, value);
    }

    public void reportDetection(String key, String value) {
        report(key, value);
    }

    public void reportDetection(String key) {
        report(key, (String) null);
    }

    public void log(String key, String value) {
        report(key, value);
    }

    public void logEvent(String key, String value) {
        report(key, value);
    }

    public void recordHook(String key, String value) {
        report(key, value);
    }

    public void recordMessage(String key, String value) {
        report(key, value);
    }

    public void logMessage(String key, String value) {
        report(key, value);
    }

    public void reportError(String key, String value) {
        report(key, value);
    }

    /** Records a secondary finding under {@code key} in the bus's extra report items. */
    public void reportPair(String key, String value) {
        bus.extraItems.add(new JsonPair(key, value));
    }

    public void reportMatch(String key, String value) {
        reportPair(key, value);
    }

    public void reportList(String key, List<String> values) {
        bus.items.add(new StringListField(key, values));
    }

    public void reportSuspicious(String key, JSONObject value) {
        bus.items.add(new JsonEntry(key, value));
    }

    public void handleIndices(int[] indices) {
        bus.items.add(new IntArrayJson(indices));
    }
}
