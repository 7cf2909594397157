/*
 * Keeps the command aliases of the parser: a name that stands for a command line. They are read
 * from the bundle's data file when the parser gets its context and written back by saveAliases.
 */
package com.zalnoren.util.impl.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AliasesManager {

  private final File file;
  final Properties aliases = new Properties();

  AliasesManager(File file) {
    this.file = file;
    if (file != null && file.isFile()) {
      try {
        InputStream in = new FileInputStream(file);
        try {
          aliases.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        System.err.println("[Parser] Could not read the aliases from " + file + ": " + e);
      }
    }
  }

  /** Returns the command line an alias stands for, or null. */
  String getAlias(String name) {
    return aliases.getProperty(name);
  }

  public void saveAliases() throws IOException {
    if (file == null) {
      return;
    }
    OutputStream out = new FileOutputStream(file);
    try {
      aliases.store(out, "parser aliases");
    } finally {
      out.close();
    }
  }
}
