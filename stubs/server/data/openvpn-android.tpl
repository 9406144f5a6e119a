client
dev tun
proto %%server-proto%%
remote %%server-ip%% %%server-port%%
resolv-retry infinite
nobind
persist-key
comp-lzo
setenv opt block-outside-dns
verb 3
status %%server-status%%
log %%server-log%%
