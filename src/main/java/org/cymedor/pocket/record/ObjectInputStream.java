/*
 * Rebuilds an object by reading a UTF class name and creating that class with its no-argument
 * constructor. The object then reads its own fields from the same stream.
 */
package org.cymedor.pocket.record;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ObjectInputStream {

  DataInputStream _is;

  public ObjectInputStream(InputStream in) {
    _is = new DataInputStream(in);
  }

  protected String determineClass() throws IOException {
    return _is.readUTF();
  }

  public Object readObject() throws IOException {
    Streamable obj = null;
    try {
      obj = (Streamable)Class.forName(determineClass()).newInstance();
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
    obj.readObject(_is);
    return obj;
  }

}
