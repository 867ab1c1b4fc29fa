package mitatra;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import mcz.licensing.LicenseEnvironment;
import mcz.licensing.ProductLicense;
import mcz.licensing.Products;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The licence tools through the MCP server and the stdio bridge, and the lock once the trial is over. */
@Timeout(120)
class LicensingTest {
    /**
     * A key that both the bridge command line and the server are expected to refuse with a message
     * containing "damaged".
     */
    static final String DAMAGED = "MCZ1-AAAAA-AAAAA-AAAAA";

    @Test
    void statusThroughServerAndBridge() throws Exception {
        Map<String, Object> s = Host.map("license_status");
        assertEquals("trial", s.get("state"), String.valueOf(s));
        assertEquals(ProductLicense.BUY_URL, s.get("buy"));
        assertNotNull(s.get("machine_id"));

        // A bridge child process forwarding to the same port must report the same machine_id, so
        // both paths reach one licence state.
        try (StdioBridgeTest.Bridge b = new StdioBridgeTest.Bridge(Host.port())) {
            String text = b.call("license_status", Json.obj(), false);
            assertEquals(s.get("machine_id"), Json.str(Json.map(Json.parse(text)), "machine_id"));
        }
    }

    @Test
    void bridgeCommandLine() throws Exception {
        // --license alone prints the status JSON; install with the damaged key must exit with code
        // 1, which cli puts before the colon.
        assertTrue(cli("--license").contains("\"machine_id\""));
        String refused = cli("--license", "install", DAMAGED);
        assertTrue(refused.startsWith("1:") && refused.contains("damaged"), refused);
    }

    /** Runs the bridge with args; "exit code:output". */
    static String cli(String... args) throws Exception {
        // No environment entries are added, and stderr is merged into the output so error text is
        // part of the returned string.
        Process p = Host.java(List.of(), "mitatra.StdioBridge", args).redirectErrorStream(true).start();
        // Output is read to the end of the stream before waitFor, so the child cannot stall on a
        // full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return p.exitValue() + ":" + out;
    }

    @Test
    void lockedAfterTheTrialButLicenceToolsAnswer() throws Exception {
        // Starts the shared host; the license_status call that follows creates the trial file that
        // is read and overwritten below.
        Host.port();
        Host.map("license_status"); // the trial file exists from here on
        Path trial = new ProductLicense(Products.MITATRA, LicenseEnvironment.DEFAULT).trialFile();
        String kept = Files.readString(trial);
        try {
            // A start date 31 days back in UTC is expected to put the trial past its end.
            Files.writeString(trial, LocalDate.now(ZoneOffset.UTC).minusDays(31) + "\n");
            // While locked, license_status still answers, studio_info is refused with the
            // end-of-trial text and the buy link, and license_install still checks its key and its
            // required argument.
            assertEquals("locked", Host.map("license_status").get("state"));
            String refusal = Host.error("studio_info");
            assertTrue(refusal.contains("trial has ended") && refusal.contains(ProductLicense.BUY_URL), refusal);
            assertTrue(Host.error("license_install", "key", DAMAGED).contains("damaged"));
            assertTrue(Host.error("license_install").contains("key is required"));
        } finally {
            // Restored even when an assertion fails, since the same host serves every later test
            // in this JVM and would otherwise stay locked.
            Files.writeString(trial, kept);
            assertEquals("trial", Host.map("license_status").get("state"));
        }
    }
}
