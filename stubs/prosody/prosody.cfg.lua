-- Configuration of the local XMPP server (Debian's prosody) that stands in for the app's two
-- chat services: xmpp_service (service 0) and xmpp_fb_service (service 1). stubs/servers.sh
-- copies it into the run folder, putting that folder in place of @RUN@ and stubs/prosody in
-- place of @STUBS@.
run_as_root = true
daemonize = true
data_path = "@RUN@/prosody"
certificates = "@RUN@/certs"
pidfile = "@RUN@/prosody.pid"
log = { info = "@RUN@/prosody.log" }
plugin_paths = { "@STUBS@" }

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "fulladdress"

modules_enabled = { "roster", "saslauth", "disco", "vcard", "ping" }
modules_disabled = { "s2s", "tls" }

VirtualHost "localhost"
VirtualHost "fb.localhost"
