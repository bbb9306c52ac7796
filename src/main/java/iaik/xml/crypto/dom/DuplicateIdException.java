/*
 * Builds the message of a MarshalException from the local names of both clashing structures; the
 * ID value itself is not included.
 */
package iaik.xml.crypto.dom;

import javax.xml.crypto.MarshalException;

/**
 * Thrown when two structures of one document carry the same ID.
 */
public class DuplicateIdException extends MarshalException {

  private static final long serialVersionUID = 1L;

  /**
   * @param first the structure that has the ID already
   * @param second the structure with the same ID
   */
  public DuplicateIdException(DOMStructure first, DOMStructure second) {
    super("Duplicate ID: '" + first.getLocalName() + "' and '" + second.getLocalName()
        + "' have the same ID.");
  }
}
