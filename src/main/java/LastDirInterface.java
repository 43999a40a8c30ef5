/**
 * Gets and sets a remembered directory name.
 */
public interface LastDirInterface {
	public void setLastDirectory(String name);
	
	public String getLastDirectory();
}
