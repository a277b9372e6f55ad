# Embedded credential reader that BridgeSecrets runs with powershell.exe -EncodedCommand on Windows.
# It reads the DPAPI-protected Notes password file named by ITS_BRIDGE_DPAPI_FILE, unprotects it for
# the current user, and writes the password as UTF-8 to standard output with no newline. Any failure
# exits with 1 and writes nothing.
$ErrorActionPreference = 'Stop'
try {
    Add-Type -AssemblyName System.Security
    $protected = [System.IO.File]::ReadAllBytes($env:ITS_BRIDGE_DPAPI_FILE)
    $password = [System.Security.Cryptography.ProtectedData]::Unprotect($protected, $null,
        [System.Security.Cryptography.DataProtectionScope]::CurrentUser)
    try {
        $output = [Console]::OpenStandardOutput()
        $output.Write($password, 0, $password.Length)
        $output.Flush()
    } finally {
        [Array]::Clear($password, 0, $password.Length)
    }
    exit 0
} catch {
    exit 1
}
