/*
 * Implementations must read their fields in exactly the order writeObject writes them.
 */
package org.cymedor.pocket.record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Streamable {

  void writeObject(DataOutputStream os) throws IOException;
  void readObject(DataInputStream is) throws IOException;

}
