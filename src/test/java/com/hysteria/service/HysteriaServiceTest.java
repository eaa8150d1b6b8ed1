/*
 * Runs HysteriaService against an executable linked in as the client library, reads the client's
 * echoed command line and config from the "Hysteria" log tag, then ends the process and checks the
 * service stopped itself. Version 1 must write a JSON config and pass "client" on the command
 * line; later versions write YAML and pass no subcommand.
 */
package com.hysteria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import app.text.AppUtils;
import config.HysteriaConfig;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HysteriaServiceTest {
    /**
     * A new folder for each test, so creating the library link never collides with one from an
     * earlier test.
     */
    @Rule public TemporaryFolder libs = new TemporaryFolder();

    /**
     * Server, password, speeds and insecure are fixed so the tests can look for them literally;
     * only version, obfs and SNI vary.
     */
    private static HysteriaConfig config(int version, String obfs, String sni) {
        HysteriaConfig config = new HysteriaConfig();
        config.version = version;
        config.server = "vpn.test:4433";
        config.password = "s3cret";
        config.upMbps = 10;
        config.downMbps = 50;
        config.insecure = true;
        config.obfs = obfs;
        config.sni = sni;
        return config;
    }

    /** Starts the service on the stand-in client, waits for {@code lastLine} in its output, then ends the client. */
    private String run(HysteriaConfig config, String lastLine) throws Exception {
        // The library name follows the version, so version 2 needs libhysteria_v2.so.
        Files.createSymbolicLink(libs.getRoot().toPath().resolve("libhysteria_v" + config.version + ".so"),
                Paths.get("stubs/bin/hysteria").toAbsolutePath());
        // The service looks for the client under nativeLibraryDir, so this directs it to the
        // linked file.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getRoot().getPath();
        ServiceController<HysteriaService> service = Robolectric.buildService(HysteriaService.class,
                new Intent().putExtra(HysteriaService.EXTRA_CONFIG, config)).create().startCommand(0, 1);
        String output = "";
        // Polls up to 100 times 50 ms, about five seconds, re-joining every "Hysteria" log message
        // until lastLine shows up.
        for (int i = 0; i < 100 && !output.contains(lastLine); i++) {
            Thread.sleep(50);
            output = ShadowLog.getLogsForTag("Hysteria").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        }
        // Killing the client and joining the job that watches it, for at most five seconds, must
        // happen before the stop-self check, because the service stops only once the client exits.
        AppUtils.hysteriaProcess.destroy();
        AppUtils.processJob.join(5000);
        assertTrue("stops when the client exits", shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        return output;
    }

    @Test
    public void version1RunsTheClientOnItsJsonConfig() throws Exception {
        // obfs is a single space, and a blank value like that must be left out of the JSON.
        String output = run(config(1, " ", "sni.test"), "hop_interval");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hysteria.json");
        // The first output line is the command, with the config path before "client", and the JSON
        // follows on the next line.
        assertTrue(output, output.startsWith("hysteria -c " + file.getAbsolutePath() + " client\n{"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals("vpn.test:4433", json.getString("server"));
        // The JSON auth field is the Base64 of the password, without line breaks.
        assertEquals(Base64.encodeToString("s3cret".getBytes(), Base64.NO_WRAP), json.getString("auth"));
        assertEquals("sni.test", json.getString("server_name"));
        assertFalse("blank obfs is left out", json.has("obfs"));
        assertEquals("127.0.0.1:1080", json.getJSONObject("socks5").getString("listen"));
        assertEquals(json.toString(), output.split("\n")[1]);
    }

    @Test
    public void laterVersionsRunTheClientOnTheYamlConfig() throws Exception {
        // An empty SNI here, against "sni.test" in the version 1 test, exercises the case with no
        // tls block.
        String output = run(config(2, "mask", ""), "keepAlivePeriod");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hysteria.yaml");
        String yaml = new String(Files.readAllBytes(file.toPath()));
        assertTrue(output, output.startsWith("hysteria -c " + file.getAbsolutePath() + "\n"));
        assertTrue(output, output.trim().endsWith(yaml.trim()));
        // The YAML layout is checked byte for byte, blank lines included, with the obfs password
        // quoted.
        assertTrue(yaml, yaml.contains("server: vpn.test:4433\n\nauth: s3cret\n\n\nobfs:\n  password: \"mask\"\ninsecure: true\n"));
        assertFalse("blank SNI leaves out the tls block", yaml.contains("tls:"));
        assertTrue(yaml, yaml.contains("up: 10 mbps\n  down: 50 mbps"));
    }
}
