/*
 * Writes a Streamable as its class name in UTF, followed by the fields the object writes itself to
 * the shared data stream.
 */
package org.cymedor.pocket.record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStream {

  DataOutputStream _os;

  public ObjectOutputStream(OutputStream out) {
    _os = new DataOutputStream(out);
  }

  public void writeObject(Streamable obj) throws IOException {
    String clazz = obj.getClass().getName();
    _os.writeUTF(clazz);
    obj.writeObject(_os);
  }

}
