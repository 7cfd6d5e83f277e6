@echo off
rem Starts the updater from the folder of this file.
cd /d "%~dp0"
java -jar AppUpdater64.jar
