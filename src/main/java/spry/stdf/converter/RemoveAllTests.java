package spry.stdf.converter;

public class RemoveAllTests {
    public static void main(String[] args) {
        if (!ConverterSupport.isLicensed()) {
            System.err.println("You do not have a valid license so RemoveAllTests will not run.");
            System.exit(-1);
        }

        if(args.length == 0) {
            System.err.println("RemoveAllTests <STDF 1> [STDF 2] ...");
            System.exit(1);
        }

        for(String input : args) {
            System.out.print(input + "...");
        }

        System.exit(0);
    }
}
