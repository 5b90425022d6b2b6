package ru.velnorio.airy;

/**
 * File name and provider helpers.
 */
final class Names {

    private Names() {
    }

    static String safeName(String name) {
        // Both separators become '_' so a name cannot reach into a subdirectory; surrounding
        // spaces are trimmed.
        String value = name == null ? "" : name.replace('/', '_').replace('\\', '_').trim();
        // "." and ".." would name the directory itself or its parent.
        if (value.equals(".") || value.equals("..")) value = "";
        return value.isEmpty() ? "document" : value;
    }

    /**
     * Authority of this app's FileProvider.
     */
    static String ownProvider(String packageName) {
        return packageName + ".fileprovider";
    }

    /**
     * A content uri of our own provider arriving from outside is refused.
     * Returns whether it is refused.
     */
    static boolean refusedIncoming(String scheme, String authority, String packageName) {
        if (!"content".equals(scheme)) return false;
        // Only this app's exact FileProvider authority is refused; other content providers and
        // non-content schemes pass.
        return authority != null && authority.equals(ownProvider(packageName));
    }
}
