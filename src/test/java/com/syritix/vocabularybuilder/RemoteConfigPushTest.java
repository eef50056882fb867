package com.syritix.vocabularybuilder;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.syritix.vocabularybuilder.alert.Utility;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigPushTest {
    private static final String PROP = "firebase.remoteconfig.published";

    @After
    public void clear() {
        System.clearProperty(PROP);
    }

    private static void publish(String values) throws Exception {
        String key = Files.readAllLines(Paths.get("stubs/com/google/firebase/remoteconfig/published_values.properties"), StandardCharsets.UTF_8)
                .stream().filter(l -> l.startsWith("decipherkey_new=")).findFirst().get();
        File file = File.createTempFile("published", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), (key + "\n" + values).getBytes(StandardCharsets.UTF_8));
        System.setProperty(PROP, file.getPath());
    }

    @Test
    public void probe() throws Exception {
        publish("search_enable=true\nfcupdate_version=90\n");
        Utility.setVersion(AppDriver.context(), 83);
        ActivityHome home = AppDriver.startHome().get();
        AppDriver.waitUntil(() -> false ? true : System.currentTimeMillis() > 0 && AppDriver.dialogId(home) != 0, 5000);
        assertEquals(114, AppDriver.dialogId(home));
    }
}
