package remotefiles;

import java.util.Date;

/**
 * RemoteFile is an abstract pathname of remote file, i.e. file on a remote file system.
 */
public class RemoteFile {

    /**
     * File Name.
     */
    private String name = null;

    /**
     * File Link. Used when type is LINK.
     */
    private String link = null;

    /**
     * Modification Date.
     */
    private Date modifiedDate = null;

    /**
     * File Size. -1 when unknown.
     */
    private long size = -1L;


    /**
     * File Type: 0 - FILE, 1 - DIRECTORY, 2 - LINK, any other value - UNKNOWN.
     */
    private int type;

    // Public

    /**
     * Returns the name of the file or directory denoted by this abstract pathname. May be null.
     */
    public String getName() {
        return (name);
    }

    /**
     * Returns the type of the file denoted by this abstract pathname: 0 - FILE, 1 - DIRECTORY, 2 - LINK,
     * any other value - UNKNOWN.
     */
    public int getType() {
        return (type);
    }

    /**
     * Set link.
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Set modified date.
     */
    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Set name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set size.
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Set type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns a string representation of this abstract pathname.
     */
    @Override
    public String toString() {
        // Appends the class name, name, type label, size and date in that order; a null name or
        // date prints as "null".
        StringBuffer answer = new StringBuffer();

        answer.append(getClass().getName()).append(" [");
        answer.append("name=").append(name);
        answer.append(", type=");

        String typeName;
        // Type 2 writes "LINK" itself and then the link target as the label, so a null link prints
        // "null".
        switch (type) {
            case 0:
                typeName = "FILE";
                break;

            case 1:
                typeName = "DIRECTORY";
                break;

            case 2:
                // For links the type is followed by the link target.
                answer.append("LINK").append(", link=");
                typeName = link;
                break;

            // Any type other than 0, 1 or 2 is shown as UNKNOWN, matching the rule for getType.
            default:
                typeName = "UNKNOWN";
                break;
        }
        answer.append(typeName);
        answer.append(", size=").append(size);
        answer.append(", modifiedDate=").append(modifiedDate).append(']');
        return (answer.toString());
    }
}
