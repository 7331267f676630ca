package com.taltanex.dread.client;

import com.taltanex.Taltanex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Files inside an {@code taltanex} folder in the game directory.
 *
 * <p>Nothing is written unless the meta layer is on, and every path is checked to stay inside
 * that folder.
 */
public final class DreadFiles {
  /** The file names this may touch: one folder, no traversal, nothing exotic. */
  private static final Pattern SAFE = Pattern.compile("[a-z0-9_./-]{1,128}");

  /** Size ceiling for reads and writes. */
  private static final int MAX_BYTES = 256 * 1024;

  private DreadFiles() {}

  /** The folder these files live in; writes create it as needed. */
  public static Path root() {
    return Minecraft.m_91087_()
        .f_91069_
        .toPath()
        .toAbsolutePath()
        .normalize()
        .resolve("taltanex");
  }

  private static @Nullable Path resolve(String relPath) {
    // Only lower-case letters, digits, underscore, dot, slash and dash, up to 128 characters.
    if (relPath == null || !SAFE.matcher(relPath).matches()) return null;
    if (relPath.contains("..") || relPath.startsWith("/") || relPath.endsWith("/")) return null;
    Path root = root();
    Path p = root.resolve(relPath).normalize();
    // Final check after normalising: the path must sit strictly inside the root, not be the root.
    if (!p.startsWith(root) || p.equals(root)) return null;
    return p;
  }

  /** Writes {@code content}, replacing anything there. False when declined or refused. */
  public static boolean write(String relPath, String content) {
    if (DreadClient.metaIntensity() <= 0) return false;
    // The limit compares characters, not encoded bytes.
    if (content == null || content.length() > MAX_BYTES) return false;
    Path p = resolve(relPath);
    if (p == null) return false;
    try {
      Files.createDirectories(p.getParent());
      Files.writeString(p, content, StandardCharsets.UTF_8);
      return true;
    } catch (IOException e) {
      Taltanex.LOGGER.debug("Dread: could not write {}", relPath, e);
      return false;
    }
  }

  /** Appends one line. False when declined, refused or the file would grow too large. */
  public static boolean append(String relPath, String line) {
    if (DreadClient.metaIntensity() <= 0 || line == null) return false;
    Path p = resolve(relPath);
    if (p == null) return false;
    try {
      // Counts the line's characters plus the existing size, leaving out the line separator.
      if (Files.exists(p) && Files.size(p) + line.length() > MAX_BYTES) return false;
      Files.createDirectories(p.getParent());
      Files.writeString(
          p,
          line + System.lineSeparator(),
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
      return true;
    } catch (IOException e) {
      Taltanex.LOGGER.debug("Dread: could not append to {}", relPath, e);
      return false;
    }
  }

  public static @Nullable String read(String relPath) {
    Path p = resolve(relPath);
    // Reading is allowed even while the meta layer is off; directories yield null.
    if (p == null || !Files.isRegularFile(p)) return null;
    try {
      // An oversized file yields null rather than a partial read.
      if (Files.size(p) > MAX_BYTES) return null;
      return Files.readString(p, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /** Whether the file exists. */
  public static boolean exists(String relPath) {
    Path p = resolve(relPath);
    return p != null && Files.exists(p);
  }
}
