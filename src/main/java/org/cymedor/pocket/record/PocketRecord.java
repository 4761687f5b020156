/*
 * Holds one entry: a name, ID, auth token and comment, plus the RMS ID it was stored under.
 * writeObject and readObject move the four text fields as UTF strings in a fixed order. The RMS ID
 * stays out of the bytes and is set by the store after loading. Setters trim whitespace and need
 * non-null input.
 */
package org.cymedor.pocket.record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PocketRecord implements Streamable {

  private String _name;
  private String _id;
  private String _authToken;
  private String _comment;
  /**
   * -1 means not yet stored; PocketStore.saveRecord adds such a record and overwrites the entry
   * for any other ID.
   */
  private int _rmsID = -1;

  public PocketRecord() {
  }

  public PocketRecord(String name) {
    setName(name);
  }

  public PocketRecord(String name, String id, String authToken, String comment) {
    this(name);
    _id = id;
    _authToken = authToken;
    _comment = comment;
  }

  public boolean isBlank() {
    if ((_name == null) || (_name.length() == 0)) {
      return true;
    }
    return false;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name.trim();
  }

  public String getID() {
    return _id;
  }

  public void setID(String id) {
    _id = id.trim();
  }

  public void setAuthToken(String authToken) {
    _authToken = authToken.trim();
  }

  public void setComment(String comment) {
    _comment = comment.trim();
  }

  public String getAuthToken() {
    return _authToken;
  }

  public String getComment() {
    return _comment;
  }

  public void setRID(int rid) {
    _rmsID = rid;
  }

  public int getRID() {
    return _rmsID;
  }

  /**
   * Case-sensitive comparison by name, used for sorted listings.
   */
  public int compareTo(PocketRecord rec) {
    return _name.compareTo(rec.getName());
  }

  public void writeObject(DataOutputStream os) throws IOException {
    os.writeUTF(_name);
    os.writeUTF(_id);
    os.writeUTF(_authToken);
    os.writeUTF(_comment);
  }

  public void readObject(DataInputStream is) throws IOException {
    _name = is.readUTF();
    _id = is.readUTF();
    _authToken = is.readUTF();
    _comment = is.readUTF();
  }

}
