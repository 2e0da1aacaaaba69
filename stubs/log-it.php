<?php
// Stand-in for the NAS appliance's log-it.php: `php log-it.php --inifile=INI LOGFILE LEVEL MESSAGE` appends a line
// with time, level and message to LOGFILE in the logs/ folder beside config/, leaving out the levels below the
// loglevel in config/INI, where it has one (debug < info < warn < error, case ignored).
$root = dirname(__DIR__);
$levels = array('debug' => 0, 'info' => 1, 'warn' => 2, 'error' => 3);
$ini = @file_get_contents($root . '/config/' . substr($argv[1], strlen('--inifile=')));
$least = preg_match('/^loglevel\s*=\s*(\w+)/mi', (string) $ini, $m) ? $levels[strtolower($m[1])] : 0;
if ($levels[strtolower($argv[3])] >= $least) {
	file_put_contents($root . '/logs/' . basename($argv[2]), date('Y-m-d H:i:s') . " $argv[3] $argv[4]\n", FILE_APPEND);
}
