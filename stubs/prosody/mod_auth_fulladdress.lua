-- Auth module for the local test server: the account store of mod_auth_internal_plain, with a
-- login name of "user@<this host>" taken as "user". Smack 3.2.1 sends the login as typed, and the
-- sign-in field suggests the full address.
local usermanager = require "core.usermanager";
local new_sasl = require "util.sasl".new;
local saslprep = require "util.encodings".stringprep.saslprep;
local nodeprep = require "util.encodings".stringprep.nodeprep;

local host = module.host;
local accounts = module:open_store("accounts");
local suffix = "@" .. host;

local provider = {};

function provider.test_password(username, password)
	local credentials = accounts:get(username) or {};
	if credentials.password ~= nil and saslprep(password) == credentials.password then
		return true;
	end
	return nil, "Auth failed. Invalid username or password.";
end

function provider.get_password(username)
	return (accounts:get(username) or {}).password;
end

function provider.set_password(username, password)
	local account = accounts:get(username);
	if not account then
		return nil, "Account not available.";
	end
	account.password = saslprep(password);
	return accounts:set(username, account);
end

function provider.user_exists(username)
	if not accounts:get(username) then
		return nil, "Auth failed. Invalid username";
	end
	return true;
end

function provider.users()
	return accounts:users();
end

function provider.create_user(username, password)
	return accounts:set(username, { password = saslprep(password) });
end

function provider.delete_user(username)
	return accounts:set(username, nil);
end

function provider.get_sasl_handler()
	return new_sasl(host, {
		plain = function(_, username, realm)
			local password = usermanager.get_password(username, realm);
			if not password then
				return "", nil;
			end
			return password, true;
		end;
		nodeprep = function(username)
			if username:sub(-#suffix) == suffix then
				username = username:sub(1, -#suffix - 1);
			end
			return nodeprep(username);
		end;
	});
end

module:provides("auth", provider);
