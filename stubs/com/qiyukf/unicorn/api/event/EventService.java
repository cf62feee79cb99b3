/**
 * Stand-in for the customer-service chat's event service. A staff request is handed to the
 * app's handler for event type 0, and how the handler answered is recorded for tests and
 * examples ("processed", "not_processed" or "intercepted").
 */
package com.qiyukf.unicorn.api.event;

import android.content.Context;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;

import java.util.ArrayList;
import java.util.List;

public class EventService {

    static final int EVENT_REQUEST_STAFF = 0;

    public static final String PROCESSED = "processed";
    public static final String NOT_PROCESSED = "not_processed";
    public static final String INTERCEPTED = "intercepted";

    private static final List<String> sOutcomes = new ArrayList<String>();
    private static volatile RequestStaffEntry sLastEntry;

    /**
     * Does nothing while no chat session is open. Without an app handler the request goes ahead
     * unchanged, which counts as not processed.
     */
    @SuppressWarnings("unchecked")
    public static void requestStaff(boolean humanOnly) {
        Context context = Unicorn.getSessionContext();
        if (context == null) {
            return;
        }
        ConsultSource source = Unicorn.getLastSource();
        RequestStaffEntry entry = new RequestStaffEntry(source != null && source.robotFirst, humanOnly);
        sLastEntry = entry;

        YSFOptions options = Unicorn.getOptions();
        UnicornEventBase<RequestStaffEntry> handler = null;
        if (options != null && options.sdkEvents != null && options.sdkEvents.eventProcessFactory != null) {
            handler = options.sdkEvents.eventProcessFactory.eventOf(EVENT_REQUEST_STAFF);
        }
        if (handler == null) {
            record(NOT_PROCESSED);
            return;
        }
        handler.onEvent(entry, context, new EventCallback<RequestStaffEntry>() {
            @Override
            public void onProcessEventSuccess(RequestStaffEntry processed) {
                if (processed != null) {
                    sLastEntry = processed;
                }
                record(PROCESSED);
            }

            @Override
            public void onNotPorcessEvent() {
                record(NOT_PROCESSED);
            }

            @Override
            public void onInterceptEvent() {
                record(INTERCEPTED);
            }
        });
    }

    private static void record(String outcome) {
        synchronized (sOutcomes) {
            sOutcomes.add(outcome);
        }
    }

    /**
     * All outcomes in order; an intercepted request re-issued by the handler adds two.
     */
    public static List<String> getOutcomes() {
        synchronized (sOutcomes) {
            return new ArrayList<String>(sOutcomes);
        }
    }

    /**
     * The entry of the newest staff request, as the handler left it.
     */
    public static RequestStaffEntry getLastEntry() {
        return sLastEntry;
    }

    public static void clearOutcomes() {
        synchronized (sOutcomes) {
            sOutcomes.clear();
        }
        sLastEntry = null;
    }
}
