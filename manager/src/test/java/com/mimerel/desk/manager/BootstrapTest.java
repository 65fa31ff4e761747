/*
 * Checks that Bootstrap.main loads the jars listed in its first argument, starts the class named
 * in its second and passes it the remaining arguments: a tiny class is compiled into a temporary
 * folder and packed into a jar, and it stores the arguments it receives in a system property that
 * is read back.
 */
package com.mimerel.desk.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {

  @Test
  void runsTheMainClassOfTheGivenJarsWithTheRemainingArguments(@TempDir Path folder) throws Exception {
    Path source = folder.resolve("Hello.java");
    Files.writeString(source, "package some; public class Hello { public static void main(String[] args) {"
        + " System.setProperty(\"hello.args\", String.join(\"|\", args)); } }");
    // A zero exit code means the compilation succeeded, and the class file then lies under some/
    // in the folder.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder.toString(), source.toString()));
    File jar = folder.resolve("hello.jar").toFile();
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
      out.putNextEntry(new JarEntry("some/Hello.class"));
      out.write(Files.readAllBytes(folder.resolve("some/Hello.class")));
    }
    // The jar list is ';'-separated and starts with a jar that does not exist, so a missing entry
    // must not stop the others from loading; "b c" checks that an argument with a space arrives
    // whole.
    Bootstrap.main(new String[] { folder.resolve("missing.jar") + ";" + jar, "some.Hello", "a", "b c" });
    assertEquals("a|b c", System.getProperty("hello.args"));
  }
}
