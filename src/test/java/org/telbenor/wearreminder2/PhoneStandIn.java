package org.telbenor.wearreminder2;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.mockito.MockedStatic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test stand-in for Google Play services' data layer and the paired phone, which cannot run here:
 * Wearable's entry points hand the app clients that answer from {@link #phoneNodes} and record the
 * data items that the app puts.
 */
final class PhoneStandIn implements AutoCloseable {
    final Set<Node> phoneNodes = new HashSet<>();
    final List<PutDataRequest> putRequests = new ArrayList<>();
    final CapabilityClient capabilityClient = mock(CapabilityClient.class);
    private final DataClient dataClient = mock(DataClient.class);
    private final MockedStatic<Wearable> wearable;

    PhoneStandIn() {
        // thenAnswer builds the result on each call, so changes to phoneNodes after construction
        // are seen.
        when(capabilityClient.getCapability("verify_remote_phone_app", CapabilityClient.FILTER_ALL))
                .thenAnswer(invocation -> Tasks.forResult(capability()));
        // Every put is recorded and succeeds at once with a null result.
        when(dataClient.putDataItem(any())).thenAnswer(invocation -> {
            putRequests.add(invocation.getArgument(0));
            return Tasks.forResult(null);
        });
        // Every Wearable method returns a client chosen by its return type: the shared capability
        // or data client, or a fresh plain mock for any other.
        wearable = mockStatic(Wearable.class, invocation -> {
            Class<?> client = invocation.getMethod().getReturnType();
            return client == CapabilityClient.class ? capabilityClient
                    : client == DataClient.class ? dataClient : mock(client);
        });
    }

    /** What the data layer reports for the companion app's capability right now. */
    CapabilityInfo capability() {
        CapabilityInfo info = mock(CapabilityInfo.class);
        // A copy, so a later change to phoneNodes does not alter an info already handed out.
        when(info.getNodes()).thenReturn(new HashSet<>(phoneNodes));
        return info;
    }

    @Override
    public void close() {
        // Mockito allows only one active static mock of Wearable per thread, so each instance has
        // to be closed before the next is made.
        wearable.close();
    }
}
