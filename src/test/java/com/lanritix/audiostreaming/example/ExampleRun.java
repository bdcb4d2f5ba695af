package com.lanritix.audiostreaming.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The example, not a test: runs the calls of a JSON file against the module, e.g.
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=stubs/calls.json -Dapi=127.0.0.1:18089
 * (-Dlog=true also prints the module's log). Each entry is {"call": name, "args": [...], "waitMs": n}; it prints what each call returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class})
public class ExampleRun {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        ExampleHost host = new ExampleHost(System.getProperty("api", "127.0.0.1:18089"));
        List<Map<String, Object>> calls = new ObjectMapper().readValue(
                new File(System.getProperty("calls", "stubs/calls.json")), List.class);
        for (Map<String, Object> call : calls) {
            String name = (String) call.get("call");
            List<?> args = (List<?>) call.getOrDefault("args", List.of());
            Object answer = host.call(name, args);
            System.out.println(">> " + name + args + (answer == null ? "" : " -> " + answer));
            ExampleHost.waitMs(((Number) call.getOrDefault("waitMs", 0)).longValue());
        }
        host.exit();
        System.out.println(">> exit sent");
    }
}
