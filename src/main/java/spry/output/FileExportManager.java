/*
 * Maps table export formats to streamer classes, which callers select either by a Swing file
 * filter or by a format name, and keeps a preferred format in user preferences. A lazily created
 * single instance builds two lookup maps from the enum, skips formats whose implementation is
 * null, and adds extra name-only entries. Each formatter request creates a fresh TableDataStreamer
 * by reflection, falling back to CsvOutput. The preferred format is matched by filter identity and
 * stored as its suffix.
 */
package spry.output;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileFilter;

import spry.util.ComponentClassHelper;

public class FileExportManager {
    private static final String PREFERRED_OUTPUT_FORMAT_KEY = "Preferred Output Format";
    
    private static FileExportManager managerInstance;

    /**
     * Keys are anonymous FileFilter instances with identity equality, so a lookup only hits with
     * the exact object handed out by getFileFilter or getFormats.
     */
    private Map<FileFilter, Class<?>> formats;
    /**
     * Keyed by upper-case suffix such as "HTML"; GALAXY and JSON exist only here and are reachable
     * by name, not by filter.
     */
    private Map<String, Class<?>> formatsByName;
    
    Preferences prefs = Preferences.userNodeForPackage(FileExportManager.class);
    
    private OutputFormat preferredFormat;
    
    public enum OutputFormat {
        CSV("CSV", "CSV format", 
            "CsvOutput", null),
        JSL("JSL", "JSL JMP script", 
            "JSLOutput", JSLOutput.class),
        HTML("HTML", "HTML format", 
            "HtmlOutput", HtmlTablePageOutputter.class),
        XLSX("XLSX", "XLSX format",
                "XlsOutput", null),
        XML("XML", "XML format",
                "XMLOutput", null),
        TDTF("TDTF", "TDTF format",
                "TDTFStreamer", TDTFStreamer.class);
        
        private String suffix;
        private String desc;
        private Class<?> implementation = null;
        private FileFilter filter = null;
        
        /**
         * An explicit class wins; otherwise the class is looked up through ComponentClassHelper
         * under the property name and may be null.
         */
        OutputFormat(String suffix, String desc, String impPropertyName,
                Class<?> outputClass) {
            this.suffix = suffix;
            this.desc = desc;
            if(outputClass != null)
                this.implementation = outputClass;
            else
                implementation = ComponentClassHelper.getPropClass(null, impPropertyName);
        }
        
        public String toString() {
            return desc;
        }
        
        public FileFilter getFileFilter() {
            // The filter is cached on the constant so every call returns the same instance, which
            // the maps and the preference matching depend on.
            if(filter == null) {
                filter = new FileFilter() {
                    
                    @Override
                    public String getDescription() {
                        return desc;
                    }
                    
                    @Override
                    public boolean accept(File f) {
                        // The comparison is case-insensitive: "report.html" yields "html" and then
                        // "HTML", which matches. Directories are accepted so the chooser can still
                        // navigate.
                        return
                            FileExportManager.getFileSuffix(f).toUpperCase().equals(suffix)
                            || f.isDirectory();
                    }
                    
                    public String toString() {
                        return desc;
                    };
                };
            }
            return filter;
        }
        
        /**
         * Each call builds a new, uncached filter, so it never equals a key in formats and never
         * matches the preferred-format check.
         */
        public static FileFilter makeFileFilter(String suffix, final String desc) {
            final String fDesc = desc;
            final String fSuffix = suffix.toUpperCase();
            return new FileFilter() {
                
                @Override
                public String getDescription() {
                    return fDesc;
                }
                
                @Override
                public boolean accept(File f) {
                    return
                        FileExportManager.getFileSuffix(f).toUpperCase().equals(fSuffix)
                        || f.isDirectory();
                }
            };
        }
    }

    private FileExportManager() {
        // The empty default matches no suffix, so preferredFormat stays null until a format has
        // been stored.
        String prefName = prefs.get(PREFERRED_OUTPUT_FORMAT_KEY, "");
        formats = new HashMap<FileFilter, Class<?>>();
        formatsByName = new HashMap<String, Class<?>>();
        
        for(OutputFormat o : OutputFormat.values()) {
            if(o.implementation != null) {
                formats.put(o.getFileFilter(), o.implementation);
                formatsByName.put(o.suffix, o.implementation);
                // A stored suffix becomes preferred only if that format has an implementation.
                if(o.suffix.equals(prefName))
                    preferredFormat = o;
            }
        }
        formatsByName.put("GALAXY", GalaxyOutput.class);
        formatsByName.put("JSON", JsonExport.class);
        formatsByName.put("TDTF", TDTFStreamer.class);
    }
    
    public static FileExportManager getInstance() {
        if(managerInstance == null)
            managerInstance = new FileExportManager();
        return managerInstance;
    }

    public static String getFileSuffix(File f) {
        if(f.isDirectory())
            return "";
        // lastIndexOf takes only the final extension: "a.tar.gz" gives "gz", "notes." gives "" and
        // ".bashrc" gives "bashrc".
        int dotIndex = f.getName().lastIndexOf('.');
        if(dotIndex == -1)
            return "";
        return f.getName().substring(dotIndex+1);
    }
    
    public static File getFileWithoutSuffix(File f) {
        String path = f.getAbsolutePath();
        String suffix = FileExportManager.getFileSuffix(f);
        // For "/tmp/out.csv" the suffix "csv" has length 3, so 4 characters including the dot are
        // cut, leaving "/tmp/out". With an empty suffix nothing is cut, so "notes." keeps its dot.
        File baseFile = new File(path.substring(0, path.length() -
                                         (suffix == null || suffix.isEmpty() ? 0 : suffix.length() + 1)));
        return baseFile;
    }

    public Iterator<FileFilter> getFormats() {
        return formats.keySet().iterator();
    }
    
    public FileFilter getFormat(String name) {
    	
    	if (name == null) return null;
    	
    	for (OutputFormat nextFormat : OutputFormat.values()) {
    		// This match is case-sensitive, unlike getOutputFormatter(String), and it returns a
    		// filter even for a format with no implementation.
    		if (nextFormat.suffix.equals(name))
    			return nextFormat.getFileFilter();
    	}
    	
    	return null;
    }
    
    public TableDataStreamer getOutputFormatter(String formatName) {
        // The name is upper-cased before lookup, so "json" finds JsonExport. A null name throws
        // NullPointerException here.
        Class<?> formatterClass = formatsByName.get(formatName.toUpperCase());
        return getFormatterInstance(formatterClass);
    }
    
    public TableDataStreamer getOutputFormatter(FileFilter filter) {
        Class<?> formatterClass = formats.get(filter);
        return getFormatterInstance(formatterClass);
    }
    
    private TableDataStreamer getFormatterInstance(Class<?> formatterClass) {
        TableDataStreamer formatter = null;
        if(formatterClass != null) {
            try {
                // This needs an accessible no-argument constructor. Any failure is printed and
                // swallowed, and CsvOutput is used instead.
                formatter = (TableDataStreamer) formatterClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }   
        }
        if(formatter == null)
            formatter = new CsvOutput(); // default
        
        return formatter;
    }

    public FileFilter getPreferredOutputFilter() {
        // The cached field is returned directly; the constructor already created it through
        // getFileFilter.
        if (preferredFormat != null)
            return preferredFormat.filter;
        
        return null;
    }

    public void setPreferredOutputFilter(FileFilter f) {
        for (OutputFormat format : OutputFormat.values()) {
            // The match uses reference equality, so only a filter obtained from this enum selects
            // a format and persists its suffix.
            if (format.filter == f) {
                prefs.put(PREFERRED_OUTPUT_FORMAT_KEY, format.suffix);
                preferredFormat = format;
            }
        }
        
    }
}
