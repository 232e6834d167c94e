// Stand-in for the OM SDK service script (Open Measurement, not served by any registry). The native
// OM SDK stand-in in stubs/ takes it as the session's script; it only names itself to the page.
var omidServiceVersion = '1.5.2';
