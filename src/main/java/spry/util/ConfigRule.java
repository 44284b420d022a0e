package spry.util;

public interface ConfigRule {
//Interface to mark that all implementers are Config rules.	
}
