package spry.input;

import java.io.File;
import java.io.Serializable;

/**
 * Keep track of a data file
 *
 */
public class DataFile implements Comparable<DataFile>, Serializable {
    private File sourceFile;
    //for files inside zips
    //need to store the path so we know where the file is once it is unpacked
    private String stdfFile;
    private String description;

	private static final long serialVersionUID = 1L;

	public DataFile(File file){
        this.sourceFile=file;
        stdfFile=file.getAbsolutePath();
    }

    public DataFile(File f,String dataFile){
        this.sourceFile=f;
        this.stdfFile=dataFile;
    }

    public File getSourceFile(){
        return sourceFile;
    }
    /**
     * @param sourceFile the sourceFile to set
     */
    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        if(stdfFile==null && sourceFile!=null){
            stdfFile=sourceFile.getAbsolutePath();
        }
    }

    /**
     * @return the stdfFile
     */
    public String getStdfFile() {
        return stdfFile;
    }

    /**
     * @param stdfFile the stdfFile to set
     */
    public void setStdfFile(String stdfFile) {
        this.stdfFile = stdfFile;
        if(sourceFile==null){
            this.sourceFile=new File(stdfFile);
        }
    }

    @Override
    public int compareTo(DataFile other) {
        if(other==null)return 0;
        int cmp=sourceFile.compareTo(other.sourceFile);
        if(cmp==0){
            cmp=this.stdfFile.compareTo(other.stdfFile);
        }
        return cmp;
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof DataFile){
            return 0==compareTo((DataFile)obj);
        }
        return false;
    }

    @Override
    public String toString(){
    	if(sourceFile==null)return "";
        return sourceFile.toString();
    }

    @Deprecated
    public static String getTableCreate(){
        return(
            "create table if not exists datastorefile(" +
            "datastore varchar," +
            "datastorefile varchar, " +
            "read_success int, " +
            "primary key(datastore,datastorefile))"
        );
    }

    public String getName(){
    	if(sourceFile==null)return null;
        return sourceFile.getName();
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
