// Plain stand-in for the library class that the SDK's RequiredLibrariesChecker instantiates to see
// whether that library is present; the library itself is not named in the code, so it cannot be had.
package com.thirdparty.library.base;

public class RequiredLibrary {
}
