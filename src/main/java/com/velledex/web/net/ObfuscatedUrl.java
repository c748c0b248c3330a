package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;

import java.net.MalformedURLException;
import java.net.URL;

public class ObfuscatedUrl {
  private final String _obfuscatedUrl;
  
  /**
   * The dot is searched only in the last segment, so "/a.b/c" has no extension and "/a/b.tar.gz"
   * gives ".gz". Callers pass only paths longer than one character, so the last-character index is
   * in range.
   */
  private String getFileExtension(final String urlPath) throws NotFoundException {
    if (urlPath.charAt(urlPath.length() - 1) != '/') {
      final int lastPathSegmentIndex = urlPath.lastIndexOf('/');
      if (lastPathSegmentIndex != -1) {
        final String lastPathSegment = urlPath.substring(lastPathSegmentIndex);
        final int extensionIndex = lastPathSegment.lastIndexOf('.');
        if (extensionIndex != -1) {
          return lastPathSegment.substring(extensionIndex);
        }
      }
    }
    throw new NotFoundException("No file extension in path: " + urlPath);
  }
  
  public ObfuscatedUrl(final String sourceUrl) throws MalformedURLException {
    final URL u = new URL(sourceUrl);
    final StringBuilder newFilename = new StringBuilder("/");
    if (u.getPath().length() > 1) {
      newFilename.append(u.getPath().hashCode()); // beware collisions!
      try {
        final String extension = getFileExtension(u.getPath());
        newFilename.append(extension);
      } catch (NotFoundException e) {
        // No extension to append
      }
    }
    if (u.getQuery() != null) {
      newFilename.append('?');
      newFilename.append(u.getQuery());
    }
    if (u.getRef() != null) {
      newFilename.append('#');
      newFilename.append(u.getRef());
    }
    // The new path starts with "/", so resolving it against u keeps the scheme, host and port and
    // replaces the whole path.
    _obfuscatedUrl = new URL(u, newFilename.toString()).toString();
  }
  
  @Override
  public String toString() {
    return _obfuscatedUrl;
  }
}
